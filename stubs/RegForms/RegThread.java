/*
 * Stand-in for the outside registration library's thread that RegStarter starts; the real library
 * cannot be had. Its registration forms belong to that library and are not rebuilt: the thread
 * ends at once and registers nothing.
 */
package RegForms;

import Reg.Registrator;

import javax.microedition.midlet.MIDlet;

public class RegThread extends Thread {

    public RegThread(MIDlet midlet, Registrator reg) {
    }
}
