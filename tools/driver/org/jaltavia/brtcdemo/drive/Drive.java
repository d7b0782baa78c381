/*
 * Runs the AppDriver JUnit tests in-process from a plain main and reports the outcome to the
 * calling script.
 */
package org.jaltavia.brtcdemo.drive;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** Plain main for tools/drive.sh: java -cp ... -Dsteps=... -Dactivity=... org.jaltavia.brtcdemo.drive.Drive */
public class Drive {
    public static void main(String[] args) {
        Result result = new JUnitCore().run(AppDriver.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // Exit status 1 on any failure lets the calling shell script detect it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
