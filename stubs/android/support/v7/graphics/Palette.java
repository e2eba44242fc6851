// Stand-in for the support library's Palette (colour swatches from a Bitmap): a plain type, nothing reads its contents.
package android.support.v7.graphics;

public class Palette {
}
