/*
 * Checks two pieces of the item binding under Robolectric. First, an item model must report
 * property changes to its observers in an exact order as palettes arrive. Second, a
 * BindingViewHolder must hand itself to its layout binding as a variable, and ViewProviderImpl
 * must return the layout's two views. The Model subclass with a self-returning Builder is the
 * smallest concrete BaseItemModel the first test can build. RecordingBinding wraps the generated
 * binding so that every setVariable call is captured as text.
 */
package com.mivorio.dev459376.app648814;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.databinding.Observable;
import android.support.v7.graphics.Palette;
import android.view.LayoutInflater;
import android.view.View;

import com.mivorio.dev459376.app648814.databinding.ItemLayoutBinding;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BindingTest {

    /**
     * Smallest concrete BaseItemModel; the nested Builder only supplies self(), so the inherited
     * builder methods chain and keep returning this Builder type.
     */
    private static final class Model extends BaseItemModel {
        Model(Builder builder) {
            super(builder);
        }

        static final class Builder extends BaseItemModel.Builder<Model, Builder> {
            @Override
            protected Builder self() {
                return this;
            }
        }
    }

    @Test
    public void itemModelNotifiesThePaletteSlotPropertiesOnlyForANewPalette() {
        Model model = new Model(new Model.Builder().withContext(RuntimeEnvironment.getApplication())
                .withLayoutId(R.layout.item_layout).withAutoEnabled(true));
        // Every notified property id is appended in arrival order, so the final assertion checks
        // both which ids were reported and their sequence.
        List<Integer> changed = new ArrayList<>();
        model.addOnPropertyChangedCallback(new Observable.OnPropertyChangedCallback() {
            @Override
            public void onPropertyChanged(Observable sender, int propertyId) {
                changed.add(propertyId);
            }
        });
        Palette first = new Palette();
        Palette second = new Palette();
        model.onPaletteReady(first, null, 0);
        model.onPaletteReady(first, null, 0);
        model.onPaletteReady(second, null, 0);
        model.onPaletteReady(first, null, 9);
        model.onPaletteReady(second, null, 10);
        // The five calls above must yield exactly this list; an extra, missing or reordered
        // notification from any of them changes the list and fails the test.
        assertEquals(Arrays.asList(27, 26, 27, 26, 36), changed);
    }

    /** item_layout's binding, recording the variables it is given. */
    private static final class RecordingBinding extends ItemLayoutBinding {
        final List<Object> variables = new ArrayList<>();

        RecordingBinding(View root) {
            super(root);
        }

        @Override
        public boolean setVariable(int variableId, Object value) {
            boolean known = super.setVariable(variableId, value);
            // Each entry reads id=passed-a-holder,accepted-by-binding, e.g. "23=true,true" when
            // the holder passes itself under id 23 and the generated binding knows that id.
            variables.add(variableId + "=" + (value instanceof BindingViewHolder) + "," + known);
            return known;
        }
    }

    @Test
    public void holderBindsItselfAsVariable23AndTheProviderFindsBothViews() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.item_layout, null);
        RecordingBinding binding = new RecordingBinding(root);
        // Only the constructor runs here; the assertion below requires that it sets exactly one
        // variable on the binding.
        new BindingViewHolder(binding);
        assertEquals(Arrays.asList("23=true,true"), binding.variables);

        ViewProvider provider = new ViewProviderImpl();
        // assertSame demands the very view objects inflated in root, not equal copies found
        // elsewhere.
        assertSame(root.findViewById(R.id.first_view), provider.getFirstView(binding));
        assertSame(root.findViewById(R.id.second_view), provider.getSecondView(binding));
    }
}
