/*
 * Maps a tour category value to the drawable shown as its placeholder image, falling back to a
 * generic place image for anything unrecognised.
 */
package edu.evralix.android.apps.traveler.util;

import edu.evralix.android.apps.traveler.R;

public class TourPlaceholderUtils {

  /**
   * Compares value case-sensitively against each of fifteen TourCategory2 values in order and
   * returns the first match's drawable. A null value throws NullPointerException on the first
   * equals call.
   */
  public static int getPlaceholderResource(String value) {
    if (value.equals(AppConstants.TourCategory2.ART.getValue())) {
      return R.drawable.ic_tour_placeholder_art;
    } else if (value.equals(AppConstants.TourCategory2.BANK.getValue())) {
      return R.drawable.ic_tour_placeholder_bank;
    } else if (value.equals(AppConstants.TourCategory2.EDUCATION.getValue())) {
      return R.drawable.ic_tour_placeholder_education;
    } else if (value.equals(AppConstants.TourCategory2.GYM.getValue())) {
      return R.drawable.ic_tour_placeholder_gym;
    } else if (value.equals(AppConstants.TourCategory2.HOTEL.getValue())) {
      return R.drawable.ic_tour_placeholder_hotel;
    } else if (value.equals(AppConstants.TourCategory2.MUSEUM.getValue())) {
      return R.drawable.ic_tour_placeholder_art;
    } else if (value.equals(AppConstants.TourCategory2.MUSIC.getValue())) {
      return R.drawable.ic_tour_placeholder_music;
    } else if (value.equals(AppConstants.TourCategory2.JEWELER.getValue())) {
      return R.drawable.ic_tour_placeholder_jeweler;
    } else if (value.equals(AppConstants.TourCategory2.SHOPPING.getValue())) {
      return R.drawable.ic_tour_placeholder_shopping;
    } else if (value.equals(AppConstants.TourCategory2.SOUP.getValue())) {
      return R.drawable.ic_tour_placeholder_soup;
    } else if (value.equals(AppConstants.TourCategory2.THEATER.getValue())) {
      return R.drawable.ic_tour_placeholder_theater;
    } else if (value.equals(AppConstants.TourCategory2.PARK.getValue())) {
      return R.drawable.ic_tour_placeholder_park;
    } else if (value.equals(AppConstants.TourCategory2.PARKING.getValue())) {
      return R.drawable.ic_tour_placeholder_parking;
    } else if (value.equals(AppConstants.TourCategory2.PROFESSIONAL.getValue())) {
      return R.drawable.ic_tour_placeholder_pro;
    } else if (value.equals(AppConstants.TourCategory2.PUB.getValue())) {
      return R.drawable.ic_tour_placeholder_pubs;
    } else {
      return R.drawable.ic_placeholder_place;
    }
  }
}
