package cern.dip.nsmon

/** Polls a condition, for tests that wait on external name server processes. */
class Wait {
    static boolean until(long timeoutMs, Closure<Boolean> condition) {
        long end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(200)
        }
        return true
    }
}
