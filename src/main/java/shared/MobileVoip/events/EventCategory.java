/*
 * The categories that EventLog files events under; Connectivity is the only one.
 */
package shared.MobileVoip.events;

public enum EventCategory {
	Connectivity
}
