package android.support.v4.app;

/**
 * The project's own DialogFragment. It lives in the support package to reach DialogFragment's
 * package-private state, so that showing commits while allowing state loss: a dialog shown after
 * the activity saved its state appears instead of throwing.
 */
public class MyDialogFragment extends DialogFragment {

    @Override
    public void show(FragmentManager manager, String tag) {
        mDismissed = false;
        mShownByMe = true;
        FragmentTransaction ft = manager.beginTransaction();
        ft.add(this, tag);
        ft.commitAllowingStateLoss();
    }
}
