/*
 * Application subclass that adds no behavior of its own.
 */
package net.obvodex.vpn

import android.app.Application

class NimbusApp : Application()
