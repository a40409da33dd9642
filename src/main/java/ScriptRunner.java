/*
 * Runs compiled scripts for the engine: loadScript reads optional variables, a script table and a
 * string table from one binary resource and starts script 0. Each run call then dispatches pending
 * events and executes commands of the current block while runState is 2. Each command is an int
 * array with the opcode in entry 0 and arguments packed as a type tag above a 16-bit value. A
 * stack of {script, resume index} records supports nested calls.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Stack;
import java.util.Vector;

public final class ScriptRunner {
	private GameScreen engine;
	/**
	 * 0 idle, 1 waiting, 2 running; only callScript and leaveWait set it to 2.
	 */
	private int runState;
	private int waitDepth;
	private Stack callStack;
	public short[] vars;
	private String[] strings;
	public int blockIndex;
	private int currentScript;
	private int[][][] scripts;
	private int[][] currentBlock;
	public String scriptName;
	private static byte FALSE = 0;
	private static byte TRUE = 1;
	/**
	 * Each event is an int array: [0] an id for removeEvents, [1] a mode where 0 means switch at
	 * once, [2] the target script number.
	 */
	public Vector pendingEvents;


	public ScriptRunner(GameScreen gamescreen) {
		runState = 0;
		waitDepth = 0;
		pendingEvents = new Vector();
		engine = gamescreen;
	}

	public final void loadScript(String name, boolean withVars) {
		DataInputStream datainputstream = null;
		try {
			scriptName = name;
			System.out.println((new StringBuffer()).append("scriptFile ").append(name).toString());
			// Class.getResourceAsStream resolves relative names against the package of String's
			// class, so name needs a leading slash to reach the resource root.
			datainputstream = new DataInputStream(name.getClass().getResourceAsStream(name));
			// Without withVars the previous vars array is kept.
			if(withVars)
				vars = readVars(datainputstream, 0);
			scripts = readScripts(datainputstream, 0);
			strings = readStrings(datainputstream, 0);
			datainputstream.close();
			callStack = new Stack();
			callScript(0, 0, false);
		}
		catch(IOException ioexception) {
			GameScreen.closeStream(datainputstream);
			GameScreen.logError(ioexception, (new StringBuffer()).append("no ").append(name).toString());
			ioexception.printStackTrace();
		}
	}

	private static short[] readVars(DataInputStream datainputstream, int i) throws IOException {
		if(i > 0)
			datainputstream.skip(i);
		int j = datainputstream.readUnsignedShort();
		System.out.println((new StringBuffer()).append("varCount ").append(j).toString());
		short aword1[] = new short[j];
		for(int k = 0; k < j; k++)
			aword1[k] = datainputstream.readShort();

		return aword1;
	}

	private static int[][][] readScripts(DataInputStream datainputstream, int i) throws IOException {
		if(i > 0)
			datainputstream.skip(i);
		// Layout: u16 script count; per script a u16 command count; per command a u8 argument
		// count; per argument a signed byte tag and a 16-bit value.
		int j = datainputstream.readUnsignedShort();
		int ai[][][] = new int[j][][];
		for(int k = 0; k < j; k++) {
			int l = datainputstream.readUnsignedShort();
			ai[k] = new int[l][];
			for(int i1 = 0; i1 < l; i1++) {
				int j1 = datainputstream.readUnsignedByte();
				ai[k][i1] = new int[j1];
				for(int k1 = 0; k1 < j1; k1++) {
					// type tag in the high bits, 16-bit value in the low bits
					int l1 = datainputstream.readByte();
					// The mask keeps the value's sign from overwriting the tag, e.g. tag -11 with
					// value 3 packs to 0xFFF50003, which getTypeTag reads back as -11 and
					// getRawWord as 3.
					l1 = l1 << 16 | datainputstream.readShort() & 0xffff;
					ai[k][i1][k1] = l1;
				}

			}

		}

		return ai;
	}

	private static String[] readStrings(DataInputStream datainputstream, int i) throws IOException {
		if(i > 0)
			datainputstream.skip(i);
		int j = datainputstream.readUnsignedShort();
		String as[] = new String[j];
		for(int k = 0; k < j; k++) {
			short length = datainputstream.readShort();
			StringBuffer stringbuffer = new StringBuffer();
			for(int l = 0; l < length; l++)
				stringbuffer.append(datainputstream.readChar());

			as[k] = stringbuffer.toString();
			System.out.println(as[k]);
		}

		return as;
	}

	/**
	 * Leaves vars, events and runState as they are; run returns at once until loadScript runs
	 * again.
	 */
	public final synchronized void reset() {
		callStack = null;
		strings = null;
		blockIndex = 0;
		currentScript = 0;
		scripts = null;
		currentBlock = null;
	}

	public final synchronized void run() {
		if(currentBlock == null)
			return;
		dispatchEvents();
		// The increment runs after each command: a call sets blockIndex to -1 so the new block
		// starts at 0, and a command that stops running still resumes at the following one.
		for(; blockIndex < currentBlock.length && runState == 2; blockIndex++)
			executeCommand(currentBlock, blockIndex);

		// At the end of a called block, restores the caller's position; its commands run on the
		// next call.
		if(runState == 2 && !callStack.isEmpty()) {
			int ret[] = (int[])callStack.pop();
			callScript(ret[0], ret[1], false);
		} else {
			runState = 0;
		}
	}

	private void executeCommand(int[][] block, int blockIndex) {
		short op = (short)block[blockIndex][0];
		System.out.println((new StringBuffer()).append("id ").append(op).toString());
		switch(op) {
		case -10:
			return;

		case -9:
			return;

		case -8:
			System.out.println("load");
			engine.loadScriptScreen(valueToString(blockIndex, 1), getRawWord(blockIndex, 2) == TRUE, false);
			return;

		case -7:
			// Four or more arguments store arg2 (operator arg4) arg3 into the variable arg1, e.g.
			// 5, -20 and 3 give 15; an operator argument not tagged -14, -16 or -17 resolves to
			// 127 and leaves arg2 unchanged.
			if(getCommandLength() > 3)
			{

				short word1 = applyArithmetic(resolveValue(blockIndex, 2), (byte)resolveValue(blockIndex, 4), resolveValue(blockIndex, 3));
				setVar(getRawWord(blockIndex, 1), word1);
				return;
			}
			short word2 = (short)resolveValue(blockIndex, 2);
			if(isVariable(blockIndex, 1))
			{
				setVar(getRawWord(blockIndex, 1), word2);
				return;
			} else
			{
				System.out.println((new StringBuffer()).append("var ").append(word2).toString());
				return;
			}

		case -6:
			callScript(resolveValue(blockIndex, 1), blockIndex, true);
			return;

		case -5:
			return;

		case -4:
			return;

		case -3:
			return;

		case -2:
			return;

		case -1:
		{
				// jump to the last argument when the condition fails
				int i = resolveValue(blockIndex, getCommandLength() - 1);
				// The loop's increment follows, so a failed condition continues one past the
				// target index; a true one falls through to the next command.
				if(evaluateCondition(blockIndex) == FALSE)
				{
					this.blockIndex = i;
					return;
				}
				break;
		}
		default:
			engine.executeCommand(op);
		break;
	}
}


	public final void callScript(int script, int index, boolean asCall) {
		if(asCall) {
			// Saves the next command because the return path in run does not increment, e.g. a
			// call from command 4 of script 2 pushes {2, 5}.
			int ret[] = new int[2];
			ret[0] = currentScript;
			ret[1] = blockIndex + 1;
			callStack.push(ret);
			blockIndex = -1;
		} else
		{
			blockIndex = index;
		}
		currentScript = script;
		currentBlock = scripts[script];
		runState = 2;
	}

	private static short applyArithmetic(int a, byte b, int c) {
		// Codes -18 add, -19 subtract, -20 multiply, -21 divide, -22 remainder, and any other code
		// returns a; results wrap to 16 bits, e.g. 200 * 200 gives -25536.
		switch(b) {
		case -18:
			return (short)(a + c);

		case -19:
			return (short)(a - c);

		case -20:
			return (short)(a * c);

		case -21:
			return (short)(a / c);

		case -22:
			return (short)(a % c);
		}
		return (short)a;
	}

	private byte evaluateCondition(int index) {
		// Counts four-argument clauses (left, right, comparison, link) between the opcode and the
		// jump target, e.g. a 10-entry command has 2.
		int block_length = getCommandLength() >> 2;

		byte result[] = new byte[block_length - 1];
		byte prev[][] = new byte[block_length][2];
		byte result2 = TRUE;
		for(int i = 0; i < block_length; i++) {
			short op1 = (short)resolveValue(index, 1 + (i << 2));
			short op2 = (short)resolveValue(index, 2 + (i << 2));
			byte op = (byte)resolveValue(index, 3 + (i << 2));
			byte prev_op = (byte)resolveValue(index, 4 + (i << 2));
			result2 = compareOp(op1, op, op2);
			prev[i][0] = result2;
			prev[i][1] = prev_op;
			// Clauses fold left to right through the previous clause's link, so A and B or C means
			// (A and B) or C; an OR reaching TRUE returns at once.
			if(i > 0) {
				result[i >> 1] = logicalOp(prev[i - 1][0], prev[i - 1][1], result2);
				if(prev[i - 1][1] == -17 && result[i >> 1] == TRUE)
					return TRUE;
				prev[i][0] = result2 = result[i >> 1];
			}
		}

		return result2;
	}

	private static byte logicalOp(int op1, byte op, int op2) {
		switch(op) {
		case -17:
			if(op1 == TRUE || op2 == TRUE)
				return TRUE;
			break;

		case -16:
			if(op1 == TRUE && op2 == TRUE)
				return TRUE;
			break;
		}
		return FALSE;
	}

	private static byte compareOp(short op1, byte op, short op2) {
		// Codes -15 !=, -14 >=, -13 <=, -12 ==, -11 <, -10 > on signed shorts; unknown codes give
		// FALSE.
		switch(op) {
		case -15:
			if(op1 != op2)
				return TRUE;
			break;

		case -14:
			if(op1 >= op2)
				return TRUE;
			break;

		case -13:
			if(op1 <= op2)
				return TRUE;
			break;

		case -12:
			if(op1 == op2)
				return TRUE;
			break;

		case -11:
			if(op1 < op2)
				return TRUE;
			break;

		case -10:
			if(op1 > op2)
				return TRUE;
			break;
		}
		return FALSE;
	}

	/**
	 * An argument with an unrecognised tag is read as a string table index; a resolved number
	 * becomes its decimal text.
	 */
	private String valueToString(int i, int j) {
		int k;
		// 0x7f7f7f7f marks an argument that refers to the string table
		if((k = resolveValue(i, j)) == 0x7f7f7f7f)
			return strings[getRawWord(i, j)];
		else
			return (new StringBuffer()).append(k).toString();
	}

	public final String getArgString(int i) {
		return valueToString(blockIndex, i);
	}

	private int resolveValue(int index, int argIndex) {
		// Tag -11 reads a variable, -13 asks the engine, -14, -16 and -17 yield the raw word, and
		// any other tag gives the marker.
		if(isVariable(index, argIndex))
			return vars[getRawWord(index, argIndex)];
		if(isEngineRef(index, argIndex))
			return engine.getGameValue(getRawWord(index, argIndex));
		if(isCompare(index, argIndex) || isOr(index, argIndex) || isAnd(index, argIndex))
			return getRawWord(index, argIndex);
		else
			return 0x7f7f7f7f;
	}

	public final void setVar(int index, short value) {
		vars[index] = value;
	}

	public final int getIntArg(int i) {
		return resolveValue(blockIndex, i);
	}

	public final int getRawArg(int i) {
		return getRawWord(blockIndex, i);
	}

	public final int getCommandLength()
	{
		return currentBlock[blockIndex].length;
	}

	private short getRawWord(int i, int j) {
		return (short)currentBlock[i][j];
	}

	private byte getTypeTag(int i, int j) {
		return (byte)(currentBlock[i][j] >> 16);
	}

	private boolean isVariable(int i, int j) {
		return getTypeTag(i, j) == -11;
	}

	private boolean isCompare(int i, int j) {
		return getTypeTag(i, j) == -14;
	}

	private boolean isOr(int i, int j) {
		return getTypeTag(i, j) == -17;
	}

	private boolean isAnd(int i, int j) {
		return getTypeTag(i, j) == -16;
	}

	private boolean isEngineRef(int i, int j) {
		return getTypeTag(i, j) == -13;
	}

	public final void leaveWait() {
		// Running resumes only when every enterWait has been matched; extra calls clamp the depth
		// at 0.
		waitDepth--;
		if(waitDepth <= 0) {
			waitDepth = 0;
			runState = 2;
		}
	}

	public final void enterWait() {
		waitDepth++;
		runState = 1;
	}

	public final void addEvent(int event[]) {
		pendingEvents.addElement(event);
	}

	public final void removeEvents(int i) {
		if(i == -1) {
			pendingEvents.removeAllElements();
			return;
		}
		// Walks backwards so a removal does not skip the next element.
		for(int j = pendingEvents.size() - 1; j >= 0; j--)
			if(((int[])pendingEvents.elementAt(j))[0] == i)
				pendingEvents.removeElementAt(j);

	}

	private void dispatchEvents() {
		int i = 0;
		for(; i < pendingEvents.size(); i++) {
			int event[] = (int[])pendingEvents.elementAt(i);
			// Events for the current script are skipped, and none are removed here; mode 0 jumps
			// to command 0 of the target and drops the call stack, any other mode is left to the
			// engine, whose true result ends the scan.
			if(currentScript != event[2])
				if(event[1] == 0) {
					callScript(event[2], 0, false);
					callStack.removeAllElements();
					return;
				}
				else if(engine.checkTrigger(event))
					return;
		}
	}
}
