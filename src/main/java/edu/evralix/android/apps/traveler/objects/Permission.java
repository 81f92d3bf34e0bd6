/*
 * Declares the Permission type, which holds no fields or methods.
 */
package edu.evralix.android.apps.traveler.objects;

public class Permission {

}
