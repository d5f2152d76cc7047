/*
 * Connection kinds from NetworkManager; None means no or other connection.
 */
package com.jaldatec.android.network;

public enum NetworkType {
	Wifi,Mobile,None
};
