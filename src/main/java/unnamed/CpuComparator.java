package unnamed;

import java.util.Comparator;
import java.util.HashMap;

/** Orders thread labels by their CPU percent, busiest first. */
public final class CpuComparator implements Comparator<String> {
    public final HashMap<String, Double> percent;

    public CpuComparator(HashMap<String, Double> percent) {
        this.percent = percent;
    }

    @Override
    public final int compare(String a, String b) {
        return Double.compare(percent.get(b), percent.get(a));
    }
}
