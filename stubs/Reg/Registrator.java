/*
 * Stand-in for the outside registration library that RegStarter calls; the real library cannot be
 * had. Only the members RegStarter calls are here. The licence stays in force: there is no key and
 * no way to register, so isRegistered() is always false.
 */
package Reg;

import javax.microedition.midlet.MIDlet;

public class Registrator {

    private final long created;

    public Registrator(MIDlet midlet) {
        created = System.currentTimeMillis();
    }

    /**
     * Checks that one of the app-info strings ("Name,/icon,Class") names the running MIDlet's
     * class. Returns "" when it does, otherwise a short reason.
     */
    public static String CheckMidletsSecutiry(MIDlet midlet, String[] infos) {
        String running = midlet.getClass().getName();
        for (int i = 0; i < infos.length; i++) {
            String info = infos[i];
            if (info.substring(info.lastIndexOf(',') + 1).trim().equals(running)) {
                return "";
            }
        }
        return "unknown MIDlet " + running;
    }

    /** Minutes of demo play since this registrator was made. */
    public int getDemoModeElapsed() {
        return (int) ((System.currentTimeMillis() - created) / 60000);
    }

    public boolean isRegistered() {
        return false;
    }
}
