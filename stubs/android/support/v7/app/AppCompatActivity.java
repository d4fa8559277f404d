/*
 * Stand-in for the support library's AppCompatActivity. The support library is served only as
 * AARs, which Maven cannot put on a class path; this extends the platform's own Activity, which
 * does the work.
 */
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
