/*
 * Supplies class bytes by reading .class files under a root directory; main takes the port (2001
 * unless given) and the root from its arguments and constructs the server with them.
 */
package examples.classServer;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * ClassFileServer serves the bytes of class files found under the
 * directory specified by the classpath.
 */
public class ClassFileServer extends ClassServer {
    
    /** Classpath for reading classes. */
    private String classpath;
    
    private static int DefaultServerPort = 2001;
    
    public ClassFileServer(int port, String cp)
        throws IOException
    {
        super(port);
        classpath = cp;
    }
    
    public byte[] getBytes(String name)
        throws IOException, java.lang.ClassNotFoundException
    {
        System.out.println("reading: " + name);
        /**
         * Need replace '.' with filesep, otherwise we won't find the file
         */
        File file =
            new File(classpath+File.separator+name.replace('.', File.separatorChar)+".class");
        // File.length returns 0 for a missing file, so both a missing and an empty class file end
        // in this IOException. For example, name a.b.C with root /cls looks for /cls/a/b/C.class.
        int len = (int) file.length();
        if (len == 0) {
            throw new IOException("File length is zero: " + name);
        }
        FileInputStream fs = new FileInputStream(file);
        DataInputStream in = new DataInputStream(fs);
        byte data[] = new byte[len];
        try {
            // readFully fills the whole array or throws, and the finally block closes the stream
            // either way.
            in.readFully(data);
        } finally {
            in.close();
        }
        return data;
    }
    
    public static void main (String argv[]) {
        int port = DefaultServerPort;
        String cp = "";
        
        if (argv.length >= 1) {
            port = Integer.parseInt(argv[0]);
        }
        if (argv.length >= 2) {
            cp = argv[1];
        }
        try {
            new ClassFileServer(port, cp);
        } catch (IOException e) {
            System.out.println("Unable to start ClassServer: " +
                               e.getMessage());
            e.printStackTrace();
        }
    }
}
