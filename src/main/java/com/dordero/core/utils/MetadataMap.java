/*
 * Keeps a per-package map of metadata lists that saves itself with Java serialization under the
 * external storage directory. A map comes from getMap, which reads the package's file and accepts
 * only class names that isAllowedClass approves. When the file is absent or unreadable, getMap
 * returns an empty map bound to that package name instead. Each later put writes the whole map
 * back to the same file through saveMap. packageName is stored inside the serialized object, so a
 * loaded map saves to the file it was read from.
 */
package com.dordero.core.utils;

import android.os.Environment;

import com.dordero.core.Metadata;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@SuppressWarnings("unchecked")
public class MetadataMap<T, V> extends HashMap<T, V> {

    /**
     * Existing files are read back only while this value matches the one they were written with;
     * on a mismatch readObject fails and getMap returns an empty map.
     */
    private static final long serialVersionUID = 5572317376625762951L;
    
    private static final String TAG = MetadataMap.class.getSimpleName();
    
    private static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * This already ends with a separator, and the path builders add another before the package
     * name, so for package "a.b" the file is SDCARD_PATH/youshixiu//a.b/metadata.tmp. It is public
     * and non-final, so changing it moves both reads and writes.
     */
    public static String UPLOAD_SAVE_PATH = SDCARD_PATH + File.separator + "youshixiu" + File.separator;
    
    public static String UPLOAD_SAVE_FILE_NAME = "/metadata.tmp";
    
    /**
     * Not transient, so it is written into the file along with the entries and restored by getMap.
     */
    private String packageName;
    
    
    private static boolean DEBUG = false;
    
    public MetadataMap(String packageName) {
        this.packageName = packageName;
    }
    
    @Override
    public V put(T key, V value) {
        V returnValue =  super.put(key, value);
        // Saving happens after the insertion so the file holds the new entry. This is the only
        // method here that writes the map to disk, and each call rewrites the whole file.
        saveMap(this.packageName);
        return returnValue;
    };
    
    
    public static MetadataMap<String, List<Metadata>> getMap(String packageName) {
        
        LogUtils.d(TAG, "getMap start packageName = " + packageName);
        
        // Built the same way as in saveMap, so a map saved under a package name is found again by
        // that name.
        String path = UPLOAD_SAVE_PATH
                + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;
        
        LogUtils.d(TAG, "getMap read path = " + path);
        
        File file = new File(path);
        
        // A missing file means nothing has been saved yet; the caller gets an empty map, and its
        // first put creates the file.
        if (!file.exists()) {
            LogUtils.e(TAG, "getMap file not exists");
            
            return new MetadataMap<String, List<Metadata>>(packageName);
        }
        
        ObjectInputStream inputStream = null;
        FileInputStream fileInputStream = null;
        
        try {
            fileInputStream = new FileInputStream(file);
            // resolveClass runs for each class descriptor in the stream, so a class outside the
            // allowed set ends the read with InvalidClassException before that class is resolved.
            inputStream = new ObjectInputStream(fileInputStream) {
                @Override
                protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                    if (!isAllowedClass(desc.getName())) {
                        throw new InvalidClassException(desc.getName(), "unexpected class in metadata file");
                    }
                    return super.resolveClass(desc);
                }
            };
            MetadataMap<String, List<Metadata>> map = (MetadataMap<String, List<Metadata>>) inputStream.readObject();
            
                        
            if (DEBUG) {
                if (map != null) {
                    LogUtils.d(TAG, "getMap is done value = " + map.toString());
                }
            }
            
            return map;
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "getMap FileNotFoundException" + e.getMessage()); 
        } catch (StreamCorruptedException e) {
            LogUtils.e(TAG, "getMap StreamCorruptedException" + e.getMessage());
        } catch (IOException e) {
            // Both an InvalidClassException from the filter and a serialVersionUID mismatch are
            // IOExceptions and end up here.
            LogUtils.e(TAG, "getMap IOException" + e.getMessage());
        } catch (ClassNotFoundException e) {
            LogUtils.e(TAG, "getMap ClassNotFoundException" + e.getMessage());
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
                
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "getMap close stream IOException" + e.getMessage());
            }
        }
        
        // A failed read ends here with an empty map bound to the requested package name rather
        // than null.
        return new MetadataMap<String, List<Metadata>>(packageName);
    }

    /**
     * Accepts com.dordero.* classes and classes directly in java.lang or java.util, not their
     * subpackages. Arrays are unwrapped first: "[[I" becomes "I", and a one-letter primitive code
     * is accepted; "[Ljava.lang.String;" becomes "java.lang.String".
     */
    private static boolean isAllowedClass(String name) {
        String className = name;
        boolean isArray = false;
        while (className.startsWith("[")) {
            className = className.substring(1);
            isArray = true;
        }
        // Only array names are unwrapped. A bare "I" has no dot, so its package comes out as ""
        // and it is rejected.
        if (isArray) {
            if (className.length() == 1) {
                return true;
            }
            if (className.startsWith("L") && className.endsWith(";")) {
                className = className.substring(1, className.length() - 1);
            }
        }
        if (className.startsWith("com.dordero.")) {
            return true;
        }
        // For "java.util.concurrent.ConcurrentHashMap" the package is "java.util.concurrent",
        // which matches neither accepted name; a name without a dot gives "".
        int dot = className.lastIndexOf('.');
        String pkg = dot < 0 ? "" : className.substring(0, dot);
        return pkg.equals("java.lang") || pkg.equals("java.util");
    }

    private void saveMap(String packageName) {
        
        if (DEBUG) {
            LogUtils.d(TAG, "saveMap start value = " + toString());
        }
        
        // A map created with a null package name keeps its entries in memory only.
        if (packageName == null) {
            LogUtils.e(TAG, "saveMap packageName == null");
            return;
        }
        
        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;
        
        // mkdirs creates only the shared base directory named by UPLOAD_SAVE_PATH.
        File directory = new File(UPLOAD_SAVE_PATH);
        if (!directory.exists()){
            directory.mkdirs();
        }        
        
        String path = UPLOAD_SAVE_PATH + File.separator + packageName + UPLOAD_SAVE_FILE_NAME;
        
        LogUtils.d(TAG, "saveMap save path = " + path);
        
        File file = new File(path);
        
        // If createNewFile fails, the method returns before writing, and the map stays in memory
        // only.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LogUtils.d(TAG, "saveMap createNewFile IOException = " + e.getMessage());
                return;
                
            } 
        }
        
        try {            
            fileOut = new FileOutputStream(file);
            out = new ObjectOutputStream(fileOut);
            // Writes this whole map, packageName and all entries, over the previous contents,
            // since FileOutputStream opens the file without append.
            out.writeObject(this);
            out.flush();

            LogUtils.d(TAG, "saveMap is done");
            
        } catch (FileNotFoundException e) {
            LogUtils.e(TAG, "saveMap " + e.getMessage());
        } catch (StreamCorruptedException e) {
            LogUtils.e(TAG, "saveMap " + e.getMessage());
        } catch (IOException e) {
            LogUtils.e(TAG, "saveMap " + e.getMessage());
        } finally {
            
            try {
                if (fileOut != null) {
                    fileOut.close();
                }
                
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtils.e(TAG, "saveMap " + e.getMessage());
            }
        }
    }
    
    @Override
    public String toString() {
        // Output looks like "MetadataMap [packageName=a.b{k=v, k2=v2}]", or "MetadataMap
        // [packageName=a.b{}]" when the map is empty.
        MetadataMap<T, V> map = this;
        String result = "MetadataMap [packageName=" + packageName;
        if (map.isEmpty()) {
            result += "{}]"; //$NON-NLS-1$
            return result;
        }
        // 28 characters per entry is only the starting capacity; the builder grows as needed.
        StringBuilder buffer = new StringBuilder(map.size() * 28);
        buffer.append('{');
        Iterator<Map.Entry<T, V>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<T, V> entry = it.next();
            T key = entry.getKey();
            // Printing "(this Map)" for a self-reference keeps toString from recursing into
            // itself.
            if (key != map) {
                buffer.append(key);
            } else {
                buffer.append("(this Map)"); //$NON-NLS-1$
            }
            buffer.append('=');
            V value = entry.getValue();
            if (value != map) {
                buffer.append(value.toString());
            } else {
                buffer.append("(this Map)"); //$NON-NLS-1$
            }
            if (it.hasNext()) {
                buffer.append(", "); //$NON-NLS-1$
            }
        }
        buffer.append("}]");

        result += buffer.toString();
        return result;
    }

}
