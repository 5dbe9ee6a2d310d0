/*
 * Thin factories for File objects and file streams, so callers create them in one place.
 */
package com.huawei.bsp.deploy.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtil {

    public final static File getFile(String name) {
        return new File(name);
    }

    public final static File getFile(String par, String name) {
        return new File(par, name);
    }

    public final static File getFile(File par, String name) {
        return new File(par, name);
    }

    public final static FileInputStream getFileInputStream(String name) throws IOException {
        // The String overloads resolve the path to its canonical form first, removing . and ..
        // segments and following links, while the File overloads open the file as given.
        name =  new File(name).getCanonicalPath();
        return new FileInputStream(name); 
    }

    public final static FileInputStream getFileInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    public final static FileOutputStream getFileOutputStream(File file) throws IOException {
        // Opening an output stream creates the file or truncates an existing one.
        return new FileOutputStream(file);
    }

    public final static FileOutputStream getFileOutputStream(String name) throws IOException {
        name =  new File(name).getCanonicalPath();
        return new FileOutputStream(name); 
    }
}
