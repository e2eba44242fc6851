// Stand-in for the support library's ActionBar under its obfuscated method names, over the
// framework android.app.ActionBar.
package android.support.v7.app;

public class ActionBar {
    private final android.app.ActionBar actionBar;

    ActionBar(android.app.ActionBar actionBar) {
        this.actionBar = actionBar;
    }

    /** setDisplayShowTitleEnabled(true). */
    public void a() {
        actionBar.setDisplayShowTitleEnabled(true);
    }

    /** setDisplayShowHomeEnabled(true). */
    public void b() {
        actionBar.setDisplayShowHomeEnabled(true);
    }

    /** setDisplayHomeAsUpEnabled. */
    public void a(boolean showHomeAsUp) {
        actionBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
    }

    /** setHomeButtonEnabled. */
    public void b(boolean enabled) {
        actionBar.setHomeButtonEnabled(enabled);
    }

    /** setDisplayUseLogoEnabled. */
    public void c(boolean useLogo) {
        actionBar.setDisplayUseLogoEnabled(useLogo);
    }

    /** setTitle. */
    public void a(int resId) {
        actionBar.setTitle(resId);
    }
}
