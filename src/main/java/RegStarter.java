/*
 * Runs a check when the MIDlet launches. An empty result from Registrator's security check creates
 * a Registrator and may start a RegThread. Any other result clears the display and ends the
 * MIDlet.
 */
import Reg.Registrator;

import RegForms.RegThread;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RegStarter {

	
    private static Registrator reg = null;
    private static String appInfo = "Crash Mutant Island,/i.png,Crashmi";

    public static void start(MIDlet midlet) {
	    	
    	
        boolean creg = false;
    	String res;

    	if((res = Registrator.CheckMidletsSecutiry(midlet, new String[]{appInfo})).compareTo("") == 0)
        {
            reg = new Registrator(midlet);
            creg = true;
        }

        
        if (creg)
        {
            RegThread regThread = new RegThread(midlet, reg);
            // The thread starts while the demo time elapsed is under 4 or the app is not
            // registered.
            if(reg.getDemoModeElapsed() < 4 || !reg.isRegistered()) regThread.start();
        }
        else {
            try
            {
                Display.getDisplay(midlet).setCurrent(null);
                midlet.notifyDestroyed();
            } catch (Exception e1)
            {
                e1.printStackTrace();
            }
        }
    }
}
