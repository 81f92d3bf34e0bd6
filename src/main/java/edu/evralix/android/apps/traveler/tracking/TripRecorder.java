/*
 * Turns a stream of locations into trip statistics, split into segments. completedStats collects
 * closed segments and currentStats holds the open one; getStatistics returns a merged copy of the
 * two. Each valid point updates elevation, extremes, distance, moving time, speed and grade
 * through rolling averages, and an invalid point closes the segment and resets all buffers. The
 * stop time is moved forward on almost every call, so the total time follows the newest point even
 * when that point adds no distance.
 */
package edu.evralix.android.apps.traveler.tracking;

import android.location.Location;

import edu.evralix.android.apps.traveler.objects.TripStatistics;
import edu.evralix.android.apps.traveler.util.DateTimeUtils;
import edu.evralix.android.apps.traveler.util.geo.LocationUtils;

/**
 * TripRecorder consumes location updates and records the trip statistics.
 *
 */
public class TripRecorder {

    /**
     * Speed, elevation and distance are smoothed over 25 samples and grade over 5; the elevation
     * and grade figures stay at zero until their buffers have filled once.
     */
    private final RollingBuffer speedSamples;
    private final RollingBuffer elevationSamples;
    private final RollingBuffer distanceSamples;
    private final RollingBuffer gradeSamples;
    private Location lastLocation;
    private final TripStatistics completedStats;
    private TripStatistics currentStats;
    private Location anchorLocation;

    /** Constructor for the trip recorder.
     * 
     * @param startTime startTime
     * @param startTimeTimeZone startTimeTimeZone
     */
    public TripRecorder(long startTime, String startTimeTimeZone) {
        speedSamples = new RollingBuffer(25);
        elevationSamples = new RollingBuffer(25);
        distanceSamples = new RollingBuffer(25);
        gradeSamples = new RollingBuffer(5);
        completedStats = createStatistics(startTime, startTimeTimeZone);
        currentStats = createStatistics(startTime, startTimeTimeZone);
    }

    /**Stop the current segment.
     * 
     * @param stopTime stopTime
     * @param stopTimeTimeZone stopTimeTimeZone
     */
    public void stopCurrentSegment(long stopTime, String stopTimeTimeZone) {
        currentStats.setStopTime(stopTime);
        currentStats.setStopTimeTimeZone(stopTimeTimeZone);
        // Total time is wall-clock time from the segment start to the latest stop, which includes
        // stationary periods, unlike moving time.
        currentStats.setTotalTime(stopTime - currentStats.getStartTime());
    }

    /**Get the trip statistics.
     * 
     * @return trip statistics.
     */
    public TripStatistics getStatistics() {
        // Works on a copy, so merging never changes completedStats.
        TripStatistics retVal = new TripStatistics(completedStats);
        retVal.merge(currentStats);
        return retVal;
    }

    /**Add location.
     * 
     * @param location location
     * @param minRecordingDistance minRecordingDistance
     */
    public void addLocation(Location location, int minRecordingDistance) {
        // check if new segment
        String stopTimeTimeZone = DateTimeUtils.getDefaultZone().getID();
        // An invalid location ends the current segment at that location's time.
        if (!LocationUtils.isValidLocation(location)) {
            stopCurrentSegment(location.getTime(), stopTimeTimeZone);

            // Per the comment below, a latitude of 100.0 marks a pause: the distance still pending
            // between the anchor and the last point is added and the segment is merged into
            // completedStats; for any other invalid location the open segment is replaced without
            // being merged.
            if (location.getLatitude() == 100.0) {

                // pausing, which means that the distance between the anchor
                // location and the prior location need to be added
                if (lastLocation != null && anchorLocation != null && lastLocation != anchorLocation) {
                    currentStats.addTotalDistance(anchorLocation.distanceTo(lastLocation));
                }
                completedStats.merge(currentStats);
            }
            // The next segment starts at the invalid location's time, and all buffers are cleared
            // so smoothing starts again from empty.
            currentStats = createStatistics(location.getTime(), stopTimeTimeZone);
            lastLocation = null;
            anchorLocation = null;
            speedSamples.clear();
            elevationSamples.clear();
            distanceSamples.clear();
            gradeSamples.clear();
            return;
        }
        double elevationDifference = recordElevation(location.getAltitude());
        currentStats.updateLatitudeExtremities(location.getLatitude());
        currentStats.updateLongitudeExtremities(location.getLongitude());

        // The first valid point after a start or reset only sets the anchor and the previous
        // point; it adds no distance or speed.
        if (lastLocation == null || anchorLocation == null) {
            // on start
            stopCurrentSegment(location.getTime(), stopTimeTimeZone);
            lastLocation = location;
            anchorLocation = location;
            return;
        }

        // Distance is measured from the anchor, not from the last point, so small steps add up:
        // with a 10 m minimum, a slow point 4 m from the anchor is skipped, and a later point 12 m
        // from it counts 12 m.
        double distanceTraveled = anchorLocation.distanceTo(location);
        if (distanceTraveled < minRecordingDistance
                && location.getSpeed() < 0.224) {
            // Probably paused or stationary
            stopCurrentSegment(location.getTime(), stopTimeTimeZone);
            lastLocation = location;
            return;
        }

        // A timestamp earlier than the previous point's is not counted, but it still becomes the
        // new previous point.
        long timeElapsed = location.getTime() - lastLocation.getTime();
        if (timeElapsed < 0) {
            stopCurrentSegment(location.getTime(), stopTimeTimeZone);
            lastLocation = location;
            return;
        }

        // Distance is counted from the anchor while moving time is counted from the last point, so
        // skipped stationary points give no moving time.
        currentStats.addTotalDistance(distanceTraveled);
        currentStats.addMovingTime(timeElapsed);
        recordSpeed(location.getTime(),
                location.getSpeed(),
                lastLocation.getTime(),
                lastLocation.getSpeed());

        // Grade uses the step from the last point, not from the anchor.
        recordGrade(lastLocation.distanceTo(location), elevationDifference);
        stopCurrentSegment(location.getTime(), stopTimeTimeZone);
        lastLocation = location;
        anchorLocation = location;
    }

    private void recordSpeed(long time, double speed, long lastTime, double lastSpeed) {
        if (!isPlausibleSpeed(time, speed, lastTime, lastSpeed)) {
            return;
        }
        speedSamples.add(speed);
        if (speed > currentStats.getMaxSpeed()) {
            currentStats.setMaxSpeed(speed);
        }
    }

    /**
     * Returns the change in the smoothed elevation, or 0 until 25 samples exist; only positive
     * changes add to elevation gain, so a move from an average of 100.0 to 100.4 adds 0.4.
     */
    private double recordElevation(double elevation) {
        double oldElevation = elevationSamples.average();
        elevationSamples.add(elevation);
        double newElevation = elevationSamples.average();
        currentStats.updateElevationExtremities(newElevation);
        double elevationDifference = elevationSamples.isFull() ? newElevation - oldElevation : 0;
        if (elevationDifference > 0) {
            currentStats.addTotalElevationGain(elevationDifference);
        }
        return elevationDifference;
    }

    /**
     * A grade is recorded only when both buffers are full and the average step is at least 5; an
     * elevation change of 0.4 over an average step of 8 gives 0.05, which is then averaged over
     * the last 5 grades.
     */
    private void recordGrade(double distance, double elevationDifference) {
        distanceSamples.add(distance);
        double averageDistance = distanceSamples.average();
        if (!elevationSamples.isFull() || !distanceSamples.isFull()
                || averageDistance < 5.0) {
            return;
        }
        gradeSamples.add(elevationDifference / averageDistance);
        currentStats.updateGradeExtremities(gradeSamples.average());
    }

    private TripStatistics createStatistics(long startTime, String startTimeTimeZone) {
        TripStatistics retVal = new TripStatistics();
        retVal.setStartTime(startTime);
        retVal.setStartTimeTimeZone(startTimeTimeZone);
        retVal.setStopTime(startTime);
        retVal.setStopTimeTimeZone(startTimeTimeZone);
        return retVal;
    }

    /**
     * Decides whether a reported speed goes into the speed buffer and the maximum; times are
     * Location timestamps in milliseconds.
     */
    private boolean isPlausibleSpeed(long time, double speed, long lastTime, double lastSpeed) {
        if (speed == 0) {
            // Probably stopped
            return false;
        }
        if (Math.abs(speed - 128.0) < 1) {
            return false;
        }
        double difference = Math.abs(lastSpeed - speed);
        // Largest speed change allowed for the elapsed time
        double maxSpeedDifference = (time - lastTime) * 0.02;
        if (difference > maxSpeedDifference) {
            return false;
        }

        // Until 25 speeds are stored only the step check applies; after that a speed must also
        // stay under ten times the average and within the allowed difference of it.
        if (!speedSamples.isFull()) {
            return true;
        }
        double averageSpeed = speedSamples.average();
        double speedDifference = Math.abs(averageSpeed - speed);
        return speed < averageSpeed * 10.0 && speedDifference < maxSpeedDifference;
    }
}
