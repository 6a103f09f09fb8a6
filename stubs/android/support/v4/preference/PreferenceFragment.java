package android.support.v4.preference;

/**
 * Stand-in for the support preference fragment the code imports: the served preferencefragment
 * library's fragment does that work.
 */
public abstract class PreferenceFragment extends com.github.machinarius.preferencefragment.PreferenceFragment {
}
