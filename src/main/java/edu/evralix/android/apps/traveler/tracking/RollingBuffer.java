/*
 * Keeps the last N double samples in a fixed array that is overwritten in a circle and averages
 * them. Until the array is filled once, average covers only the samples written so far, and isFull
 * reports whether that first fill has happened.
 */
package edu.evralix.android.apps.traveler.tracking;

/**
 * RollingBuffer is a representation of a buffer capable of storing data.
 * 
 *
 */
public class RollingBuffer {

    private final double[] samples;
    private int writeIndex;
    private boolean full;

    public RollingBuffer(int size) {
        if (size < 1) {
            throw new IllegalArgumentException("The buffer size must be greater than 1.");
        }
        samples = new double[size];
        clear();
    }

    public void clear() {
        writeIndex = 0;
        full = false;
    }

    public boolean isFull() {
        return full;
    }

    public double average() {
        // Example with size 3: after adding 1 and 2 the average is 1.5; adding 3 sets full, and
        // then adding 4 overwrites slot 0 to give (4+2+3)/3 = 3.
        int runningTotalCount = full ? samples.length : writeIndex;
        double total = 0;
        if (runningTotalCount == 0) {
            return 0;
        }

        for (int i = 0; i < runningTotalCount; i++) {
            total += samples[i];
        }
        return total / runningTotalCount;
    }

    public void add(double sample) {
        // The index wraps lazily on the next add, so right after a fill writeIndex equals the
        // length and toString marks no slot.
        if (writeIndex == samples.length) {
            writeIndex = 0;
        }
        samples[writeIndex] = sample;
        writeIndex++;
        if (writeIndex == samples.length) {
            full = true;
        }
    }

    @Override
    public String toString() {

        StringBuilder retVal = new StringBuilder();
        retVal.append("Full: ");
        retVal.append(full);
        retVal.append("\n");

        for (int i = 0; i < samples.length; i++) {
            retVal.append((i == writeIndex ? "<<" : "["));
            retVal.append(samples[i]);
            retVal.append((i == writeIndex ? ">> " : "] "));
        }

        return retVal.toString();
    }
}
