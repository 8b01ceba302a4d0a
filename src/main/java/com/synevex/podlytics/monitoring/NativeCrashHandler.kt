/*
 * Declares an empty class with no members, state or behavior.
 */
package com.synevex.podlytics.monitoring

class NativeCrashHandler
