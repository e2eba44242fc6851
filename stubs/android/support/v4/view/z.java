// Stand-in for the support library's ViewCompat under its obfuscated name: c(View) = postInvalidateOnAnimation.
package android.support.v4.view;

import android.view.View;

public class z {
    public static void c(View view) {
        view.postInvalidateOnAnimation();
    }
}
