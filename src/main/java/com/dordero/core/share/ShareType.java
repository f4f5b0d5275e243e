package com.dordero.core.share;

public enum ShareType {
	UNKNOW(-1),//未知
	PREING(1),//准备
	PREPARED(2),//准备成功
	STARTUPLOAD(3),//开始上传
	PROGRESS(4),//上传进度
	FINISH(5),//完成
	ERROR(6);//错误
	
	ShareType(int status){
		this.status = status;
	}
	public int status;

	public int value() {
		return status;
	}
	
}
