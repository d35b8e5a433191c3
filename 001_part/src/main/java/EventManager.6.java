import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class EventManager extends Canvas implements Runnable
{
	private static byte[]						byteTable;
	private static short[]					shortTable;
	private static byte[]						byteBuffer;
	private static Image							logoImage;
	private static int							yOffset;
	private static int							startIndex;
	private static String[]					textTable;
	private static boolean					flagB;
	private static int							indexY;
	private static int							rowHeight;
	private static byte[][]					byteTableD;
	private static boolean					hudShow;
	private static byte							lastAction;
	private static boolean					flagA;
	private static Player						musicPlayer;
	private static long							startTime;
	private static String[]					altTextTable;
	private static Thread						gameThread;
	private static ExitTask					loader;
	private static byte[][][]				byteTableA;
	private static byte[]						byteTableJ;
	private static long							lastTime;
	private static int							frameIndex;
	private static int							frameCount;
	private static int							frameCount2;
	private static int							frameCount3;
	private static int							tickCounter;
	private static Image[]					icons;
	public static short							menuCount;
	public static int								levelCount;
	private static int							cursorX;
	private static int							cursorX2;
	private static int[]						cacheIds;
	private static int							indexT;
	private static int							indexU;
	private static int							indexV;
	private static int							indexW;
	private static int[]						intTableJ;
	private static int							colCount;
	private static EventManager			instance;
	private static int							flags2;
	public static int								screenWidth;
	public static int								screenHeight;
	private static long							accumulatedMs;
	private static Image							splashImage;
	/**
	 * Index of the splash image currently shown; advanceSplash loads it as "spl" + noKey + ".png",
	 * so the value -1 makes the first call load spl0.png at once.
	 */
	private static short						noKey;
	/**
	 * Background colour for the current splash, packed as 0xRRGGBB from the first palette entry of
	 * its PNG, or 0 when none could be read.
	 */
	private static int							indexY2;
	private static Crashmi					midlet;
	private static boolean					flagC;
	private static boolean					isWaiting;
	private static long							elapsedMillis;
	public static int								currentLevelId;
	private static boolean					hasSave;
	private static int							indexZ2;
	private static boolean					isReady;
	private static byte							lastCommand;
	private static boolean					inputEnabled;
	private static boolean					flagG;
	private static String						textA;
	private static String						textB;
	private static String						textC;
	private static String						textD;
	private static String						textE;
	private static String						textF;
	private static long							lastUpdate;
	private static boolean					gameOver;
	private static int							indexAc;
	private static byte							menuChoice;
	private static int[]						burstTable;
	private static int[]						intTableN;
	private static byte							clipFlag;
	private static byte							burstMode;
	private static boolean					flagD;
	private static boolean					flagE;
	private static boolean					flag2;						// Fade direction
	/**
	 * Holds the level id that updateFade copies into currentLevelId once the transition has run
	 * 500 ms, not a duration.
	 */
	private static int							fadeDuration;
	private static int							fadeElapsed;
	/**
	 * Flat list of command codes for every menu in order; a -1 ends each menu, so the n-th run of
	 * codes is menu n.
	 */
	private static short[]					commandCodes;
	private static short[]					itemKinds;
	/**
	 * Index of the menu being shown, counted by -1 separators in commandCodes.
	 */
	private static int							currentIndex;
	/**
	 * Index into commandCodes of the first enabled entry of the current menu.
	 */
	private static int							firstIndex;
	/**
	 * Index into commandCodes of the selected entry; -1 means nothing is selected yet.
	 */
	private static int							comboCount;
	private static int							historyTop;
	/**
	 * Stack of earlier selections (indices into commandCodes); historyTop is -1 when it is empty.
	 */
	private static int[]						history;
	private static int							hudCounter;
	private static int							depth;
	private static int							indexAx;
	private static boolean					flagH;
	private static boolean					flag4;
	private static byte[]						bufferP;
	private static byte[]						bufferQ;
	private static MenuScreen				currentMenu;
	private static byte							byteJ4;
	private static boolean					flagF;


	// Handles timing and pending key events, animates the loading dots and repaints
	public static void nextLevel()
	{

		// When both low bits of flags2 are set, timing and keys are skipped, but the screen is
		// still repainted below.
		if ((flags2 & 0x3) != 3)
		{
			long now = System.currentTimeMillis();
			elapsedMillis += now - lastUpdate;
			processKeys();
			int[] keyStates = cacheIds;
			// Each of the colCount pending events indexes cacheIds through intTableJ; a set
			// 0x80000 bit exits from level 0 and sets isWaiting anywhere else.
			for (int i = 0; i < colCount; i++)
				if ((keyStates[intTableJ[i]] & 0x80000) > 0)
				{
					if (currentLevelId == 0)
						exitApp();
					isWaiting = true;
				}

			// Pending events are cleared once consumed so they are not seen again on the next
			// call.
			colCount = 0;
			lastUpdate = now;
			// Dots grow by one every 250 ms: "." then ".." then "..." then "....", and the next
			// call resets to "." without waiting. elapsedMillis is not cleared on that reset.
			if (textA.length() > 3)
				textA = ".";
			else if (elapsedMillis > 250L)
			{
				elapsedMillis = 0L;
				textA = (new StringBuffer()).append(textA).append(".").toString();
			}
		}
		instance.repaint();
		// serviceRepaints blocks until the queued paint has run, so the frame is drawn before this
		// method returns.
		instance.serviceRepaints();
	}


	/**
	 * Returns true only when the next splash image cannot be loaded, which ends the splash
	 * sequence.
	 */
	private static boolean advanceSplash(long elapsed)
	{
		accumulatedMs += elapsed;
		for (int i = 0; i < colCount; i++)
		{
			if ((cacheIds[intTableJ[i]] & 0x80000) > 0)
			{
				exitApp();
			}
		}
		// Example: with frames of 700 ms the sum reaches 2100 on the third call, so the image
		// changes about every 2 s.
		if (accumulatedMs >= 2000L || noKey == -1)
		{
			accumulatedMs = 0L;
			noKey++;
			splashImage = null;
			int color = 0;

			// Reads the first palette entry (PLTE chunk) of the next splash image
			try
			{
				int chunkLength = 0;
				DataInputStream datainputstream;
				(datainputstream = openResource((new StringBuffer()).append("spl")
						.append(noKey).append(".png").toString())).skip(8L);
				// After the 8-byte signature, each pass skips the previous chunk's data plus its
				// 4-byte CRC (hence length + 4) and reads the next length and type, stopping with
				// the stream at the start of the wanted chunk's data.
				for (int chunkType = 0; chunkType != 1347179589; chunkType = datainputstream
						.readInt())
				{
					datainputstream.skip(chunkLength);
					chunkLength = datainputstream.readInt() + 4;
				}

				// Packs three bytes into one RGB value, e.g. 0x12, 0x34, 0x56 gives 0x123456.
				for (int k = 0; k < 3; k++)
					color = (color << 8) + datainputstream.readUnsignedByte();

				datainputstream.close();
			}
			catch (Exception _ex)
			{
			}
			// Read errors are swallowed above, so color keeps whatever it held when reading
			// stopped, 0 if nothing was read.
			indexY2 = color;

			try
			{
				splashImage = Image.createImage((new StringBuffer()).append("/")
						.append("spl").append(noKey).append(".png").toString());
			}
			catch (Exception _ex)
			{
			}
			tickFrameTime();
			// A missing image means there are no further splash screens.
			if (splashImage == null)
				return true;
		}

		return false;
	}

	private static int[]						crcTable;

	// Builds the CRC-32 lookup table
	private static void initBuffers()
	{
		// The table is built once; later calls return at once.
		if (crcTable != null)
			return;
		crcTable = new int[256];
		for (int index = 0; index < 256; index++)
		{
			int checksum = index;
			int i = 8;
			// Eight shift steps per byte with the reflected polynomial; e.g. index 1 yields
			// 0x77073096.
			while (--i >= 0)
			{
				if ((checksum & 1) != 0)
					checksum = 0xedb88320 ^ checksum >>> 1;
				else
					checksum = checksum >>> 1;
			}
			crcTable[index] = checksum;
		}
	}

	// CRC-32 of length bytes of data starting at offset
	private static long checksum(byte data[], int offset, int length)
	{
		// crcTable must have been built by initBuffers first, since it stays null until then. The
		// register starts at all ones and is inverted at the end, so a zero length returns 0.
		int crc = -1;
		while (--length >= 0)
			crc = crcTable[(crc ^ data[offset++]) & 0xff] ^ crc >>> 8;
		// Masking into a long keeps the 32-bit result unsigned.
		return ~crc & 0xffffffffL;
	}

	private static void drawFrame(Graphics g)
	{
		// flagC, set by command 77 in menu 12, suppresses this frame entirely.
		if (!flagC)
		{
			int screenW = screenWidth - 1;
			int screenH = screenHeight - 1;
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x2656A6);
			// Filling width-1 by height-1 and then outlining the same size puts the border on the
			// outermost pixels 0..width-1.
			g.fillRect(0, 0, screenW, screenH);
			g.setColor(0x27325B);
			g.drawRect(0, 0, screenW, screenH);
			// The text box is half the screen wide and centred; minus binds tighter than >>, so
			// for a 240-wide screen x is (240 - 120) >> 1 = 60.
			int boxWidth = screenWidth / 2;
			int subBoxHeight = countLines(15, boxWidth) * rowHeight;
			drawWrapped(g, 15, screenWidth - boxWidth >> 1,
					screenHeight - subBoxHeight >> 1, boxWidth, subBoxHeight, 0, 3);
		}
	}

	private static String getLabel(int index)
	{
		// Index 5 always gives the constant "0", and any index not listed gives an empty string.
		switch (index)
		{
		case 0:
			return textA;

		case 1:
			return textB;

		case 2:
			return textC;

		case 3:
			return textD;

		case 4:
			return textE;

		case 6:
			return textF;

		case 5:
			return "0";
		}
		return "";
	}

	private static void resetToMenu()
	{
		unloadLevel();
		// byteJ4 is stored as the current menu choice and also passed to setMode.
		setMode(menuChoice = byteJ4);
	}

	private static void exitToMenu()
	{
		loadTable((byte) 0);
		lastCommand = -1;
		showGameOver();
	}

	public static void startTransition(int target, boolean growing, byte firstMode, byte secondMode)
	{
		// flagE is cleared so updateFade starts counting again from 0.
		flagD = true;
		flagE = false;
		flag2 = growing;
		fadeElapsed = 0;
		fadeDuration = target;
		clipFlag = firstMode;
		burstMode = secondMode;
		// Both tables are built only on the first call from the screen size then in effect; each
		// holds (x, y, radius) triples, seven circles here and eight in intTableN.
		if (burstTable == null)
		{
			burstTable = new int[21];
			burstTable[0] = 0;
			burstTable[1] = screenHeight / 4;
			burstTable[2] = screenWidth / 3;
			burstTable[3] = -screenWidth / 10;
			burstTable[4] = screenHeight / 2;
			burstTable[5] = screenWidth / 3;
			burstTable[6] = screenWidth / 4;
			burstTable[7] = screenHeight;
			burstTable[8] = screenWidth / 2;
			burstTable[9] = screenWidth * 7 / 8;
			burstTable[10] = screenHeight;
			burstTable[11] = screenWidth / 4;
			burstTable[12] = screenWidth;
			burstTable[13] = screenHeight / 2;
			burstTable[14] = screenWidth / 2;
			burstTable[15] = screenWidth;
			burstTable[16] = 0;
			burstTable[17] = screenWidth / 5;
			burstTable[18] = screenWidth * 3 / 5;
			burstTable[19] = 0;
			burstTable[20] = screenWidth / 2;
		}
		if (intTableN == null)
		{
			intTableN = new int[24];
			intTableN[0] = -screenWidth / 8;
			intTableN[1] = 0;
			intTableN[2] = screenWidth / 4;
			intTableN[3] = -screenWidth / 3;
			intTableN[4] = screenHeight / 3;
			intTableN[5] = screenWidth / 2;
			intTableN[6] = -screenWidth / 3;
			intTableN[7] = screenHeight * 9 / 10;
			intTableN[8] = screenWidth / 2;
			intTableN[9] = screenWidth * 4 / 9;
			intTableN[10] = screenHeight * 6 / 5;
			intTableN[11] = screenWidth / 2;
			intTableN[12] = screenWidth;
			intTableN[13] = screenHeight;
			intTableN[14] = screenWidth / 3;
			intTableN[15] = screenWidth * 4 / 3;
			intTableN[16] = screenHeight / 2;
			intTableN[17] = screenWidth / 2;
			intTableN[18] = screenWidth;
			intTableN[19] = 0;
			intTableN[20] = screenWidth / 3;
			intTableN[21] = screenWidth / 3;
			intTableN[22] = -screenHeight / 5;
			intTableN[23] = screenWidth / 3;
		}
	}

	private static boolean updateFade(long elapsed)
	{
		// Returns true while the 500 ms transition is running. Example: calls of 200 ms reach 200
		// and 400 (true), then 600 sets currentLevelId to the target and returns false.
		if (flagE)
			return false;
		fadeElapsed += (int) elapsed;
		if (fadeElapsed > 500)
		{
			currentLevelId = fadeDuration;
			flagE = true;
			return false;
		}
		else
		{
			return true;
		}
	}

	private static void processEvents()
	{
		// Only events whose mask is 20512 are acted on; others are ignored.
		for (int i = 0; i < colCount; i++)
			switch (getKeyMask(intTableJ[i]))
			{
			case 20512:
				gameOver = false;
				unloadLevel();
				flagF = false;
				saveState();
				// A byteJ4 below 4 is taken as a mode for setMode; larger values go to exitToMenu.
				// byteJ4 is then reset to -1.
				if (byteJ4 < 4)
					setMode(byteJ4);
				else
					exitToMenu();
				byteJ4 = -1;
				break;
			}

	}

	private static void saveState()
	{
		// Nothing is written unless hasSave is set.
		if (!hasSave)
			return;
		ByteArrayOutputStream outputStreamZ;
		outputStreamZ = new ByteArrayOutputStream(1000);
		// Record 0 holds three bytes; write keeps only the low 8 bits, so a lastCommand of -1 is
		// stored as 255 and cast back to -1 by loadState.
		outputStreamZ.write(indexZ2);
		outputStreamZ.write(lastCommand);
		outputStreamZ.write(inputEnabled ? 1 : 0);
		writeSavedRecord(0, outputStreamZ);
		try
		{
			outputStreamZ.close();
		}
		catch (IOException ioexception)
		{
		}
	}

	private static void loadState()
	{
		ByteArrayInputStream inputStreamZ;
		// With no saved record the fields keep their current values and only isReady is set.
		if ((inputStreamZ = readSavedRecord(0)) == null)
		{
			isReady = true;
			return;
		}
		indexZ2 = inputStreamZ.read();
		lastCommand = (byte) inputStreamZ.read();
		inputEnabled = inputStreamZ.read() == 1;
		try
		{
			inputStreamZ.close();
		}
		catch (IOException ioexception)
		{
		}
	}

	private static void loadStrings(boolean textsOnly)
	{
		// textE is refreshed on every call; the other labels only when textsOnly is false.
		textE = getPlainText(40);
		if (!textsOnly)
		{
			textB = "";
			textC = "";
			try
			{
				textD = ((MIDlet) midlet).getAppProperty("MIDlet-Version");
				// flagG, set only when the "cheat" property is exactly "true", unlocks command 37
				// in menu 2 and the gated commands of menu 12 in isCommandEnabled.
				if ("true".equals(((MIDlet) midlet).getAppProperty("cheat")))
				{
					flagG = true;
				}
				else
				{
					flagG = false;
				}
			}
			catch (Exception exception)
			{
				textD = "0.1.00";
			}
			try
			{
				textF = "${env.ARG_TAG}";

				// If the placeholder was left unreplaced, both sides are the same text and the
				// label falls back to "BUILD NOT TAGGED".
				if ("${env.ARG_TAG}".equals("${" + "env.ARG_TAG" + "}"))
				{
					textF = "BUILD NOT TAGGED";
				}
			}
			catch (Exception exception)
			{
				textF = "BUILD NOT TAGGED";
			}
		}
	}

	private static void drawTransition(Graphics g)
	{
		g.setClip(0, 0, screenWidth, screenHeight);
		// A mode of 0 draws nothing, 1 draws full-size circles, and any other value scales radii
		// over 500 ms, growing when flag2 is set and shrinking otherwise. Example: radius 80 at
		// fadeElapsed 250 gives 40.
		if (clipFlag != 0)
		{
			g.setColor(0x9898F8);
			for (int i = 0; i < 7; i++)
			{
				int j = burstTable[i * 3];
				int k = burstTable[i * 3 + 1];
				int l;
				if (clipFlag == 1)
					l = burstTable[i * 3 + 2];
				else if (flag2)
					l = burstTable[i * 3 + 2] * fadeElapsed / 500;
				else
					l = burstTable[i * 3 + 2] * (500 - fadeElapsed) / 500;
				// The bounding box is centred on (j, k), so each arc is a filled circle of radius
				// l.
				g.fillArc(j - l, k - l, l * 2, l * 2, 0, 360);
			}

		}
		// The second circle set is drawn after the first, so it covers it where they overlap.
		if (burstMode != 0)
		{
			g.setColor(0x2656A6);
			for (int i = 0; i < 8; i++)
			{
				int j = intTableN[i * 3];
				int k = intTableN[i * 3 + 1];
				int l;
				if (burstMode == 1)
					l = intTableN[i * 3 + 2];
				else if (flag2)
					l = intTableN[i * 3 + 2] * fadeElapsed / 500;
				else
					l = intTableN[i * 3 + 2] * (500 - fadeElapsed) / 500;
				g.fillArc(j - l, k - l, l * 2, l * 2, 0, 360);
			}

		}
	}

	private static boolean canSelect()
	{
		// Menus 9, 10, 11 and 14 never allow selection, and menus 19 and 20 block only the listed
		// codes.
		if (currentIndex == 9)
			return false;
		if (currentIndex == 10)
			return false;
		if (currentIndex == 11)
			return false;
		if (currentIndex == 14)
			return false;
		if (currentIndex == 19 && commandCodes[comboCount] == 90)
			return false;
		if (currentIndex == 19 && commandCodes[comboCount] == 91)
			return false;
		if (currentIndex == 20 && commandCodes[comboCount] == 93)
			return false;
		return true;
	}

	private static void dispatchCommand()
	{
		boolean value;
		int target;
		// The action is chosen by the current menu and the code of the selected entry
		// commandCodes[comboCount]; unlisted pairs do nothing.
		switch (currentIndex)
		{
		case 12:
			switch (commandCodes[comboCount])
			{
			case 30:
				returnToMenu();
				break;
			case 54:
				applyStage(2);
				break;
			case 53:
				applyStage(1);
				break;
			case 52:
				applyStage(0);
				break;
			case 39:
				navigateTo(10);
				break;
			case 83:
				applyStage(3);
				break;
			case 84:
				applyStage(4);
				break;
			case 13:
				navigateTo(13);
				break;
			case 31:
				navigateTo(16);
				break;
			case 78:
				currentMenu.toggleSwap();
				startGame();
				break;
			case 20:
				break;
			case 77:
				flagC = true;
				startGame();
				pauseGame();
				break;
			}
			break;
		case 0:
			switch (commandCodes[comboCount])
			{
			case 16:
				loadLevel(indexAx, true);
				break;

			default:
				break;
			}
			break;

		case 13:
			switch (commandCodes[comboCount])
			{
			case 11:
				value = true;
				break;

			case 12:
				value = false;
				break;

			default:
				// An unrecognised code returns here before setMuted or any navigation happens.
				return;
			}
			setMuted(value, false);
			navigateTo(12);
			break;

		case 21:
			switch (commandCodes[comboCount])
			{
			case 43:
				returnToMenu();
				break;
			}
			break;


		case 16:
			switch (commandCodes[comboCount])
			{
			case 11:
				showGameOver();
				break;

			case 12:
				popState();
				break;
			}
			break;

		case 15:
			switch (commandCodes[comboCount])
			{
			case 11:
				currentLevelId = 2;
				break;

			case 12:
				popState();
				break;
			}
			break;


		case 17:
			switch (commandCodes[comboCount])
			{
			case 29:
				navigateTo(18);
				break;
			}
			break;

		case 18:
			switch (commandCodes[comboCount])
			{
			case 55:
				resetPlayerState();
				// Clears bufferP but sets entries 3 to 5 to 1, fills bufferQ with 16 except its
				// second-to-last entry, which becomes 0, then starts mode 0.
				for (int index = 0; index < bufferP.length; index++)
					bufferP[index] = 0;

				bufferP[3] = 1;
				bufferP[4] = 1;
				bufferP[5] = 1;
				for (int index = 0; index < bufferQ.length; index++)
					bufferQ[index] = 16;

				bufferQ[bufferQ.length - 2] = 0;
				setMode(0);
				break;
			}
			break;

		case 19:
			switch (commandCodes[comboCount])
			{
			case 89:
				resetToMenu();
				break;
			}
			break;

		case 20:
			switch (commandCodes[comboCount])
			{
			case 92:
				exitToMenu();
				break;
			}
			break;

		case 22:
			switch (commandCodes[comboCount])
			{
			case 33:
				target = 0;
				break;

			case 34:
				target = 1;
				break;

			case 35:
				target = 2;
				break;

			case 36:
				target = 3;
				break;

			default:
				return;
			}
			setMode(target);
			break;

		case 2:
			switch (commandCodes[comboCount])
			{
			case 23:
				target = 3;
				break;

			case 21:
				// A lastCommand of -2 goes back through resetToMenu; any other value is passed to
				// setMode directly.
				if (lastCommand == -2)
				{
					resetToMenu();
					return;
				}
				setMode(lastCommand);
				return;

			case 24:
				target = 8;
				break;

			case 37:
				target = 22;
				break;

			case 22:
				// Code 22 opens menu 18 when lastCommand is -1 and menu 17 otherwise.
				target = lastCommand == -1 ? 18 : 17;
				break;

			default:
				return;
			}
			navigateTo(target);
			break;

		case 3:
			switch (commandCodes[comboCount])
			{
			case 13:
				target = 4;
				break;

			case 16:
				target = 6;
				break;

			default:
				return;
			}
			navigateTo(target);
			break;

		case 4:
			switch (commandCodes[comboCount])
			{
			case 11:
				value = true;
				break;

			case 12:
				value = false;
				break;

			default:
				return;
			}
			setMuted(value, false);
			navigateTo(3);
			break;

		case 5:
			switch (commandCodes[comboCount])
			{
			case 11:
				value = true;
				break;

			case 12:
				value = false;
				break;

			default:
				return;
			}
			setMuted(value, false);
			navigateTo(2);
			break;

		case 7:
			switch (commandCodes[comboCount])
			{
			case 16:
				loadLevel(indexAx, false);
				navigateTo(2);
				break;
			}
			break;


		case 6:
			switch (commandCodes[comboCount])
			{
			case 16:
				loadLevel(indexAx, false);
				navigateTo(3);
				break;
			}
			break;

		case 8:
			switch (commandCodes[comboCount])
			{
			case 25:
				target = 11;
				break;

			case 39:
				target = 10;
				break;

			default:
				return;
			}
			navigateTo(target);
			break;

		case 1:
			switch (commandCodes[comboCount])
			{
			case 11:
				value = true;
				break;

			case 12:
				value = false;
				break;

			default:
				return;
			}
			// Unlike menus 4, 5 and 13, this menu stays open after the change and passes true as
			// the second argument.
			setMuted(value, true);
			break;
		}
	}

	private static boolean isCommandEnabled(int code)
	{
		if (currentIndex == 2)
		{
			// Code 21 is hidden in menu 2 while hudShow is set or lastCommand is -1.
			if ((code == 21) && (hudShow || (lastCommand == -1)))
			{
				return false;
			}
		}
		if (currentIndex == 2)
		{
			if ((code == 37) && (!flagG))
			{
				return false;
			}
		}
		if (currentIndex == 3)
		{
			// Code 16 is offered only when byteTableD has at least two entries.
			if (((code == 16)) && byteTableD.length <= 1)
				return false;
		}
		if (currentIndex == 8)
		{
			if ((code == 25)
					&& (flagH))
				return false;
		}
		if (currentIndex == 12)
		{
			// Each of these menu 12 codes needs both flagG and flag4.
			if ((code == 52) && (!flagG || !flag4))
				return false;
			if ((code == 54) && (!flagG || !flag4))
				return false;
			if ((code == 53) && (!flagG || !flag4))
				return false;
			if ((code == 83) && (!flagG || !flag4))
				return false;
			if ((code == 84) && (!flagG || !flag4))
				return false;
			if ((code == 77) && (!flagG || !flag4))
				return false;
			if ((code == 78) && (!flagG || !flag4))
				return false;
			if ((code == 20) && (!flagG || !flag4))
				return false;
		}
		// The -1 separator matches no rule, so it always counts as enabled; the stepping loops in
		// this class rely on that to stop at a menu's end.
		return true;
	}

	private static int countItems()
	{
		// Menus 6 and 0 list byteTableD entries; other menus count enabled commands from
		// firstIndex to the separator.
		if (currentIndex == 6 || currentIndex == 0)
			return byteTableD.length;
		int i = firstIndex;
		int j = 0;
		while (commandCodes[i] != -1)
		{
			i = nextCommand(i);
			j++;
		}
		return j;
	}

	private static int countItemsFromCursor()
	{
		// Unlike countItems, disabled commands are counted here too.
		if (currentIndex == 6 || currentIndex == 0)
			return byteTableD.length;
		int i = firstIndex;
		for (; commandCodes[i] != -1; i++)
			;
		return i - firstIndex;
	}


	private static int nextCommand(int index)
	{
		// From the last slot this returns commandCodes.length, an index past the end that callers
		// must not read.
		if (index == commandCodes.length - 1)
			return index + 1;
		index++;
		while (!isCommandEnabled(commandCodes[index]))
			index++;
		return index;
	}

	private static int nextSelectable(int index)
	{
		if (currentIndex == 6 || currentIndex == 0)
		{
			if (index == byteTableD.length - 1)
				return 0;
			else
				return index + 1;
		}
		// Wraps to firstIndex on reaching the separator or the array end. Example: entries at 5,
		// 6, 7 and -1 at 8 give 7 → 5.
		do
			if (++index == commandCodes.length || commandCodes[index] == -1)
				index = firstIndex;
		while (!isCommandEnabled(commandCodes[index]));
		return index;
	}

	private static int getLevelOffset(int index)
	{
		// Returns -1 at index 0, otherwise the nearest earlier enabled entry, which may be the
		// previous menu's separator.
		if (index == 0)
			return index - 1;
		for (index--; index >= 0 && !isCommandEnabled(commandCodes[index]); index--)
			;
		return index;
	}

	private static void resetNavigation()
	{
		// The stack is as long as commandCodes, so it has room for every entry.
		history = new int[commandCodes.length];
		historyTop = -1;
		currentIndex = -1;
		comboCount = -1;
	}

	private static int countEntriesUpTo(int endIndex)
	{
		int i = 0;
		// Counts separators at or before endIndex, which is the menu number of a non-separator
		// entry. Example: separators at 3 and 7 make index 5 part of menu 1.
		for (int j = 0; j <= endIndex; j++)
			if (commandCodes[j] == -1)
				i++;

		return i;
	}

	private static void navigateTo(int target)
	{
		if (target == 2)
			queueCommand(32768, 1);
		// If the target menu is already on the stack, everything above it is dropped and its saved
		// selection is restored instead of pushing a duplicate.
		if (historyTop >= 0)
		{
			for (int i = 0; i <= historyTop; i++)
				if (countEntriesUpTo(history[i]) == target)
				{
					historyTop = i;
					popState();
					return;
				}
		}
		// The current selection is pushed so popState can come back to it; -1 means nothing to
		// save.
		if (comboCount != -1)
			history[++historyTop] = comboCount;
		currentIndex = 0;
		comboCount = 0;
		int j = 0;
		firstIndex = j;
		if (currentIndex == target)
		{
			while (commandCodes[comboCount] != -1 && !isCommandEnabled(commandCodes[comboCount]))
				comboCount = nextCommand(comboCount);
		}
		else
		{
			// Each separator passed moves to the next menu and records its first enabled entry;
			// the loop ends with comboCount on that entry of the target menu.
			while (currentIndex != target)
			{
				if (commandCodes[comboCount] == -1)
				{
					currentIndex++;
					firstIndex = nextCommand(comboCount);
				}
				comboCount = nextCommand(comboCount);
			}
		}
		if (target == 1 || target == 4 || target == 13)
		{
			// Menus 1, 4 and 13 preselect the entry matching inputEnabled: code 11 when true, 12
			// when false, the codes dispatchCommand turns into setMuted(true) and setMuted(false).
			int k = !inputEnabled ? 12 : 11;
			while (commandCodes[comboCount] != k)
				comboCount = nextSelectable(comboCount);
		}
		enterState(itemKinds[target]);
	}

	private static void popState()
	{
		historyTop--;
		int stackValue = history[historyTop + 1];
		// The menu is recovered from the saved entry index by counting separators before it.
		currentIndex = countEntriesUpTo(stackValue);
		int i = stackValue;
		comboCount = i;
		// Walks back over enabled entries until it lands on the separator before the menu, or -1
		// for the first menu.
		do
			if (i < 0 || commandCodes[i] == -1)
				break;
		while ((i = getLevelOffset(i)) >= 0);
		// nextCommand then moves from that separator (or from -1) to the menu's first enabled
		// entry.
		int j = i != 0 ? nextCommand(i) : i;
		firstIndex = j;
		// Menu 12 always reopens on its first entry rather than the saved one.
		if (currentIndex == 12)
			comboCount = firstIndex;
		enterState(itemKinds[currentIndex]);
	}

}
