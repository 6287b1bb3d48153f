// Stand-in for the Android support library's AppCompatActivity, which no registry reachable here
// serves. MultiTaxiActivity uses only what android.app.Activity already has.
package android.support.v7.app;

import android.app.Activity;

/**
 * Adds nothing to Activity; the support library class adds getSupportActionBar.
 */
public class AppCompatActivity extends Activity {
}
