package com.peldavik.bridge;

import java.io.File;

/** Load native library, either from the library path or from the Hadoop home directory. */
public class NativeLibraryLoader {

  private static String HADOOP_HOME_ENV = "PELDAVIK_HADOOP_HOME";
  private static String DEFAULT_HADOOP_HOME = "/opt/peldavik/hadoop";

  private static final String CHILD_FIRST_CLASS_LOADER_NAME =
          "PeldavikChildFirstURLClassLoader";

  public static void load(String libraryName) {
    // check whether this library is loaded by child-first classloader or regular classloader.
    final String classLoaderName =
            NativeLibraryLoader.class.getClassLoader().getClass().getName();

    String hadoopHome = System.getenv(HADOOP_HOME_ENV);
    // An unset or empty variable falls back to the default directory.
    if (hadoopHome == null || hadoopHome.isEmpty()) {
      hadoopHome = DEFAULT_HADOOP_HOME;
    }

    // Depending on the class loader use a different approach to load the native library.
    if (classLoaderName.contains(CHILD_FIRST_CLASS_LOADER_NAME)) {
      // The file name is built as lib<name>.so, e.g. libbridgejni.so in hadoopHome. The library
      // path is not searched on this branch.
      File nativeLib = new File(hadoopHome, "lib" + libraryName + ".so");
      if (nativeLib.exists()) {
        System.load(nativeLib.toString());
      } else {
        throw new UnsatisfiedLinkError("Native library " + libraryName + " is " +
                "not found in " + hadoopHome);
      }
    } else {
      System.loadLibrary(libraryName);
    }

  }

}
