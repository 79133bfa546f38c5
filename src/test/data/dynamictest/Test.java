package com.microsoft.dynamics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The test that the tests' jars hold (built by build.sh); Run leaves its first argument in
 * utid.txt in the context's files dir.
 */
public class Test {

    /**
     * The tester reports this run as "loopback-test 1.2".
     */
    public String GetName() {
        return "loopback-test";
    }

    public String GetVersion() {
        return "1.2";
    }

    public void Run(String utid, Context context, Object task) throws IOException {
        // The file is truncated on each run, so DynamicTesterTest reads back only this run's utid.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), "utid.txt"))) {
            out.write(utid.getBytes("UTF-8"));
        }
    }
}
