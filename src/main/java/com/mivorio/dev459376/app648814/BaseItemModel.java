/*
 * Abstract observable item model for data binding, configured through a self-typed Builder whose
 * subclass supplies self() so that chained setters return the concrete builder. The constructor
 * copies the builder's layout, color, auto-coloring and capacity settings and its listeners, and
 * wraps any Context in a weak reference. When auto coloring is on, palettes reported with a slot
 * index go into a store created on first use. A slot whose palette changed triggers
 * notifyPropertyChanged for the bound property ids tied to that slot.
 */
package com.mivorio.dev459376.app648814;

import android.content.Context;
import android.databinding.BaseObservable;
import android.support.v7.graphics.Palette;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Set;

public abstract class BaseItemModel extends BaseObservable implements PaletteListener {
    private static int sDefaultId = 229;
    public final int layoutId;
    private final int primaryColor;
    /**
     * When true, palettes passed to {@link #onPaletteReady(Palette, View, int)} are stored and the
     * bound properties of a changed slot are notified.
     */
    protected final boolean isAutoEnabled;
    /**
     * Number of palette slots kept when auto coloring is enabled.
     */
    private final int paletteCapacity;
    /**
     * Copied from the builder, which starts it at 10; in this class only toString reads it.
     */
    private final int autoColorCapacity;
    public AutoColors autoColors;
    /**
     * Null until the first accepted indexed palette arrives, then a SimplePaletteStore sized to
     * paletteCapacity.
     */
    public PaletteStore palettes;
    public OnItemClickListener clickListener;
    public CheckCondition longClickListener;
    public Set<ColorListener> colorListeners;
    /**
     * Weak so the model does not keep the Context reachable; stays null when the builder had none.
     */
    private WeakReference<Context> contextRef;

    protected <T extends BaseItemModel, B extends Builder<T, B>> BaseItemModel(Builder<T, B> builder) {
        this.layoutId = builder.layoutId;
        this.primaryColor = builder.primaryColor;
        this.isAutoEnabled = builder.autoEnabled;
        this.paletteCapacity = builder.paletteCapacity;
        this.autoColorCapacity = builder.autoColorCapacity;
        this.clickListener = builder.clickListener;
        this.longClickListener = builder.longClickListener;
        if (builder.context != null) {
            this.contextRef = new WeakReference<Context>(builder.context);
        }
    }

    public CharSequence getTitle() {
        return null;
    }

    /**
     * Palettes without a slot index are ignored; only the indexed overload stores them.
     */
    @Override
    public void onPaletteReady(Palette palette) {

    }

    @Override
    public void onPaletteReady(Palette palette, View view, int paletteIndex) {
        // Drops the palette when auto coloring is off or the index is outside 0 to
        // paletteCapacity-1; with the default capacity of 10, index 10 is ignored.
        if (!isAutoEnabled || paletteIndex < 0 || paletteIndex >= paletteCapacity) {
            return;
        }
        if (palettes == null) {
            palettes = new SimplePaletteStore(paletteCapacity);
        }
        Palette existing = palettes.getPalette(paletteIndex);
        // A slot with no stored palette always counts as modified; otherwise PaletteUtils.isSame
        // decides. The put runs either way, so the slot always holds the latest instance.
        boolean isModified = existing == null || !PaletteUtils.isSame(existing, palette);
        palettes.putPalette(paletteIndex, palette);
        if (isModified) {
            // The slot changed: notify the bound properties that depend on it.
            switch (paletteIndex) {
                case 0:
                    notifyPropertyChanged(27);
                    notifyPropertyChanged(26);
                    break;
                case 1:
                    notifyPropertyChanged(28);
                    break;
                case 2:
                    notifyPropertyChanged(29);
                    break;
                case 3:
                    notifyPropertyChanged(30);
                    break;
                case 4:
                    notifyPropertyChanged(31);
                    break;
                case 5:
                    notifyPropertyChanged(32);
                    break;
                case 6:
                    notifyPropertyChanged(33);
                    break;
                case 7:
                    notifyPropertyChanged(34);
                    break;
                case 8:
                    notifyPropertyChanged(35);
                    break;
                case 9:
                    notifyPropertyChanged(36);
                    break;
                default: break;
            }
        }
    }

    @Override
    public String toString() {
        // A null palettes or autoColors prints as "null", and the listeners show only as present
        // or null.
        return new StringBuilder()
                .append(getClass().getName())
                .append("[ ")
                .append("layoutId: ").append(layoutId)
                .append(", ")
                .append("primaryColor: ")
                .append(ColorFormat.format(primaryColor))
                .append(", ")
                .append("isAutoEnabled: ").append(isAutoEnabled)
                .append(", ")
                .append("paletteCapacity: ").append(paletteCapacity)
                .append(", ")
                .append("autoColorCapacity: ").append(autoColorCapacity)
                .append(", ")
                .append("palettes: ").append(palettes != null ? palettes.toString() : "null")
                .append(", ")
                .append("autoColors: ").append(autoColors != null ? autoColors.toString() : "null")
                .append(", ")
                .append("clickListener: '").append(clickListener != null ? "present" : "null")
                .append(", ")
                .append("longClickListener: '").append(longClickListener != null ? "present" : "null")
                .append("]").toString();
    }

    /**
     * Fields are package-private so subclass builders in this package can set them directly;
     * paletteCapacity and autoColorCapacity default to 10, everything else to zero, false or null.
     */
    public static abstract class Builder<T extends BaseItemModel, B extends Builder<T, B>> {
        int layoutId;
        int primaryColor;
        boolean autoEnabled;
        int paletteCapacity = 10, autoColorCapacity = 10;
        Context context;
        OnItemClickListener clickListener;
        CheckCondition longClickListener;

        public final B withContext(Context context) {
            this.context = context;
            return self();
        }

        public final B withClickListener(OnItemClickListener clickListener) {
            this.clickListener = clickListener;
            return self();
        }

        public final B withAutoEnabled(boolean autoEnabled) {
            this.autoEnabled = autoEnabled;
            return self();
        }

        /**
         * Implementations return this, typed as the concrete builder, so each with-method can
         * chain.
         */
        protected abstract B self();

        public final B withLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return self();
        }

        public final B withPrimaryColor(int primaryColor) {
            this.primaryColor = primaryColor;
            return self();
        }
    }
}
