/*
 * Stand-in for the support library's Fragment. The support library is served only as AARs, which
 * Maven cannot put on a class path; this extends the platform's own Fragment, which does the work.
 */
package android.support.v4.app;

public class Fragment extends android.app.Fragment {
}
