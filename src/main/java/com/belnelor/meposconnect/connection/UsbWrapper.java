/*
 * Declares an empty package-private class with no members.
 */
package com.belnelor.meposconnect.connection;

class UsbWrapper {}
