/*
 * Builds one lookup table from string option keys to display labels when the class loads, and
 * shares it through the single instance's getter.
 */
package app.display;

import com.NorneNo.Spb1000Obedov.R;

import java.util.Iterator;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.ranges.IntRange;
import org.jetbrains.annotations.NotNull;
import p1.ResourceStrings;

public final class ShowingOptions {
    @NotNull
    public static final ShowingOptions instance = new ShowingOptions();
    @NotNull
    private static final Map options;

    // "-1" hides, "0" shows, "1".."99" map to their own number as label
    private final Map buildOptions() {
        Map map = MapsKt.mutableMapOf(new Pair[]{TuplesKt.to("-1", ResourceStrings.getString(R.string.general_hide)), TuplesKt.to("0", ResourceStrings.getString(R.string.general_showing))});
        // IntRange is inclusive at both ends, so this adds 99 numeric entries, for 101 in total.
        Iterator iterator = (new IntRange(1, 99)).iterator();

        while (iterator.hasNext()) {
            int index = ((IntIterator) iterator).nextInt();
            map.put(String.valueOf(index), String.valueOf(index));
        }

        return map;
    }

    @NotNull
    public final Map getOptions() {
        // Returns the same mutable map on every call, so any change by a caller is seen by all
        // others.
        return options;
    }

    private ShowingOptions() {
    }

    static {
        // Static initializers run in textual order, so instance is already assigned here.
        options = instance.buildOptions();
    }
}
