/* Stand-in for androidx.fragment's Fragment (not served here): the framework's Fragment. */
package androidx.fragment.app;

@SuppressWarnings("deprecation")
public class Fragment extends android.app.Fragment {
}
