/*
 * Loads a table-driven behaviour script for computer-controlled units and runs it each turn,
 * together with a small byte-coded formula evaluator for derived values. loadTables fills the
 * script tables, loadFormulas the formula and lookup tables, and loadBlob a raw byte array; runAi
 * needs the script tables and computeValue needs the formula tables. runAi points the shared flags
 * array at the unit's own flags and calls decideAction repeatedly. decideAction scans enemies,
 * sets condition flags and walks the unit's current script through evaluateNode. Action nodes call
 * applyAction, which issues numbered commands to the owning Game through its static argument and
 * result buffers.
 */
package dalbelio.SilentStorm;

import java.io.DataInputStream;

public final class AiEngine
{

	/**
	 * Set from the file header by loadTables; static, so every engine instance sees the last
	 * loaded count.
	 */
	public static int flagCount;
	/**
	 * Read by kind-1 nodes and written by kind-4 nodes, decideAction and applyAction; runAi
	 * replaces this array with the unit's aiFlags, so flag values persist per unit between runs.
	 */
	byte[] flags;
	short[] offsets;
	/**
	 * scriptTables[s] lists, in run order, the node tables of script s, where s is taken from
	 * unit.stats[27].
	 */
	int[][] scriptTables;
	/**
	 * thresholds[s] and weights[s] have equal length and are read as pairs: a 16-bit weight, then
	 * one byte.
	 */
	byte[][] thresholds;
	short[][] weights;
	/**
	 * entryCounts[t] is how many leading entries of table t decideAction evaluates as roots; later
	 * entries are reached only as children of kind-1 nodes.
	 */
	short[] entryCounts;
	/**
	 * kinds, targets, params and children are indexed [table][entry]; targets holds a flag index,
	 * an action id or a script id depending on the kind.
	 */
	byte[][] kinds;
	short[][] targets;
	byte[][] params;
	short[][][] children;

	Game owner;
	/**
	 * Every 16-bit value is read low byte first with read(), so bytes 0x2C, 0x01 give 1*256 + 44 =
	 * 300. The header holds the flag count, two ignored bytes, then the script, table and offset
	 * counts; the script bodies, table bodies and offsets follow in that order. Returns 1 on
	 * success, or 0 after printing any exception.
	 */
	final int loadTables(String fileName)
	{
		try
		{
			DataInputStream dataInputStream = new DataInputStream(
				getClass().getResourceAsStream(fileName));

			int low = dataInputStream.read(),
				high = dataInputStream.read();
			AiEngine.flagCount = high * 256 + low;

			this.flags = new byte[AiEngine.flagCount];

			// two bytes that are skipped
			dataInputStream.read();
			dataInputStream.read();

			low = dataInputStream.read();
			high = dataInputStream.read();
			scriptTables = new int[high * 256 + low][];

			thresholds = new byte[scriptTables.length][];
			this.weights = new short[scriptTables.length][];

			low = dataInputStream.read();
			high = dataInputStream.read();

			int entriesCount = high * 256 + low;
			this.entryCounts = new short[entriesCount];
			this.kinds = new byte[entriesCount][];
			this.targets = new short[entriesCount][];
			this.params = new byte[entriesCount][];
			this.children = new short[entriesCount][][];

			low = dataInputStream.read();
			high = dataInputStream.read();
			this.offsets = new short[high * 256 + low];

			for (int i = 0; i < flags.length; i++)
			{
				flags[i] = 0;
			}

			int k = 0;
			for (k = 0; k < scriptTables.length; k++)
			{
				low = dataInputStream.read();
				high = dataInputStream.read();
				// Each script gives its table count and its pair count before its data.
				scriptTables[k] = new int[high * 256 + low];

				low = dataInputStream.read();
				high = dataInputStream.read();
				thresholds[k] = new byte[high * 256 + low];

				this.weights[k] = new short[thresholds[k].length];

				for (int j = 0; j < scriptTables[k].length; j++)
				{
					low = dataInputStream.read();
					high = dataInputStream.read();
					scriptTables[k][j] = high * 256 + low;
				}

				for (int j = 0; j < thresholds[k].length; j++)
				{
					low = dataInputStream.read();
					high = dataInputStream.read();
					this.weights[k][j] = (short)(high * 256 + low);
					thresholds[k][j] = (byte)dataInputStream.read();
				}
			}

			for (k = 0; k < entryCounts.length; k++)
			{
				low = dataInputStream.read();
				high = dataInputStream.read();
				kinds[k] = new byte[high * 256 + low];
				this.targets[k] = new short[kinds[k].length];
				this.params[k] = new byte[kinds[k].length];
				this.children[k] = new short[kinds[k].length][];

				low = dataInputStream.read();
				high = dataInputStream.read();
				// The root count follows the entry count in the stream.
				entryCounts[k] = (short)(high * 256 + low);

				for (int j = 0; j < kinds[k].length; j++)
				{
					kinds[k][j] = (byte)dataInputStream.read();
					low = dataInputStream.read();
					high = dataInputStream.read();
					this.children[k][j] = new short[high * 256 + low];

					low = dataInputStream.read();
					high = dataInputStream.read();
					targets[k][j] = (short)(high * 256 + low);

					// Only flag tests (1) and flag sets (4) carry a param byte, so the stream
					// position after this entry depends on its kind.
					if (this.kinds[k][j] == 1 || this.kinds[k][j] == 4)
					{
						params[k][j] = (byte)dataInputStream.read();
					}
					for (int m = 0; m < this.children[k][j].length; m++)
					{
						low = dataInputStream.read();
						high = dataInputStream.read();
						this.children[k][j][m] = (short)(high * 256 + low);
					}
				}
			}
			for (k = 0; k < this.offsets.length; k++)
			{
				low = dataInputStream.read();
				high = dataInputStream.read();
				this.offsets[k] = (short)(high * 256 + low);
			}
			dataInputStream.close();
		} catch (Exception ex)
		{
			ex.printStackTrace();
			return 0;
		}
		return 1;
	}	
	/**
	 * Only the owner is kept; the tables and formulas come from the separate load methods.
	 */
	public AiEngine(Game game)
	{
		this.stepCounter = 0;
		byte[] values = new byte[8];
		values[0] = 37;
		values[1] = 4;
		values[2] = 1;
		values[3] = 37;
		values[4] = 37;
		values[5] = 37;
		values[6] = 37;
		values[7] = 2;
		this.owner = game;
	}

	final void setFlag(int n, boolean b)
	{
		// Writes into whichever array flags currently points to, which during runAi is the unit's
		// aiFlags.
		this.flags[n] = (b ? (byte)1 : (byte)0);
	}
	
	// Runs one action; commands go to the game through the shared argument and result buffers.
	final boolean applyAction(Unit unit, short action)
	{
		boolean result = true;
		int pointIndex = 0;
		int attempts = 0;
		// stepCounter is reset only in runAi, so this bounds all actions of one run, recursive
		// decideAction calls included; the 101st call returns false, evaluateNode turns that into
		// 4 and the run ends.
		++this.stepCounter;

		if (this.stepCounter > 100)
        {
            return false;
        }
		// true asks decideAction to be called again; false ends the unit's run. Cases 0, 2, 5, 11
		// and any unlisted action end it at once.
		switch (action)
		{
			case 0:
				return false;
			case 1:
			{
				// routeIndex is compared to -3 first, so routes[-3] is never indexed; the run also
				// stops once routeStep has passed the route's end.
				if (unit.routeIndex == -3 || unit.routeStep >= this.owner.routes[unit.routeIndex].length)
				{
					this.setFlag(2, false);
					return false;
				}
				// Every command takes stats[28] of the acting unit first; decideAction compares
				// the same slot to skip the unit itself.
				Game.commandArgs[0] = unit.stats[28];
				this.owner.command(11, Game.commandArgs, Game.commandResults);
				// Command 11 reports in result 0 the new value of flag 2 and in result 1 whether
				// the run continues.
				this.setFlag(2, Game.commandResults[0] != 0);
				if (Game.commandResults[1] == 0)
				{
					result = false;
				}
				return result;
			}
			case 2:
			{
				return false;
			}
			case 3:
			{
				Game.commandArgs[0] = unit.stats[28];
				Game.commandArgs[1] = 0;
				this.owner.command(10, Game.commandArgs, Game.commandResults);
				if (Game.commandResults[0] == 1)
				{
					this.setFlag(6, false);
				}
				return true;
			}
			case 4:
			{
				Game.commandArgs[0] = unit.stats[28];
				// targets[3] holds the stats array of the shoot target chosen by decideAction; if
				// none was found it is null, and the resulting exception ends runAi.
				Game.commandArgs[1] = unit.targets[3][28];
				this.owner.command(26, Game.commandArgs, Game.commandResults);
				return true;
			}
			case 5:
			{
				return false;
			}
			case 6:
			{
				Game.commandArgs[0] = unit.stats[28];
				Game.commandArgs[1] = unit.targets[4][28];
				this.owner.command(27, Game.commandArgs, Game.commandResults);
				return true;
			}
			case 7:
			{
				Game.commandArgs[0] = unit.stats[28];
				Game.commandArgs[1] = unit.targets[5][28];
				this.owner.command(25, Game.commandArgs, Game.commandResults);
				return true;
			}
			case 8:
			{
				Game.commandArgs[0] = unit.stats[28];
				// The nearest enemy's stats[28] also serves as its index into owner.units.
				final Unit target = (Unit)this.owner.units.elementAt(unit.targets[6][28]);
				Game.commandArgs[1] = target.x;
				Game.commandArgs[2] = target.y;
				Game.commandArgs[3] = unit.targets[6][28];
				this.owner.command(0, Game.commandArgs, null);
				// unit.pathLength and unit.path are read after each command 0 call.
				if (unit.pathLength <= 1)
				{
					return false;
				}

				// A random point in the first half of the path is jittered by random(6) - 3 on
				// each axis and retried while the path stays empty, at most 20 times. attempts
				// ends at 20 exactly when a twentieth try ran, and then command 1 is not issued.
				// Either way the run ends.
				pointIndex = Config.random(unit.pathLength / 2);
				attempts = 0;
				do
				{
					Game.commandArgs[1] = unit.path[pointIndex][0] + Config.random(6) - 3;
					Game.commandArgs[2] = unit.path[pointIndex][1] + Config.random(6) - 3;
					this.owner.command(0, Game.commandArgs, null);
				}
				while (++attempts <= 19 && unit.pathLength == 0);
				if (attempts != 20)
				{
					this.owner.command(1, Game.commandArgs, Game.commandResults);
				}

				return false;
			}
			case 9:
			{
				break;
			}
			case 10:
			{
				// scale the direction vector to a length of 5
				final int length = (int)this.owner.sqrt(unit.targets[7][0] * unit.targets[7][0] + unit.targets[7][1] * unit.targets[7][1]);
				unit.targets[7][0] = unit.targets[7][0] * 5 / length;
				unit.targets[7][1] = unit.targets[7][1] * 5 / length;
				Game.commandArgs[0] = unit.stats[28];
				Game.commandArgs[1] = unit.targets[7][0];
				Game.commandArgs[2] = unit.targets[7][1];
				Game.commandArgs[3] = -1;
				this.owner.command(0, Game.commandArgs, null);
				if (unit.pathLength == 0)
				{
					return false;
				}
				this.owner.command(1, Game.commandArgs, Game.commandResults);
				if (Game.commandResults[0] == 0)
				{
					return false;
				}
				return true;
			}
			case 11:
			{
				return false;
			}
			case 12:
			{
				// Moves toward the point in stats[33] and stats[34] with stats[35] as the fourth
				// argument. If a path results, command 1 is issued toward its last point.
				this.setFlag(20, false);
				Game.commandArgs[0] = unit.stats[28];
				Game.commandArgs[1] = unit.stats[33];
				Game.commandArgs[2] = unit.stats[34];
				Game.commandArgs[3] = unit.stats[35];
				this.owner.command(0, Game.commandArgs, null);
				if (unit.pathLength > 0)
				{
					Game.commandArgs[0] = unit.stats[28];
					Game.commandArgs[1] = unit.path[unit.pathLength - 1][0]; 
					Game.commandArgs[2] = unit.path[unit.pathLength - 1][1];
					Game.commandArgs[3] = unit.stats[35];
					this.owner.command(1, Game.commandArgs, Game.commandResults);
				}
				return true;
			}
		}
		// Reached by case 9 and by any action id without a case.
		return false;
	}

	// Returns 1 or 4 when an action ran (succeeded or not), 3 when the script was switched, else 0.
	final short evaluateNode(Unit unit, int table, short entry, int[][] unitTargets)
	{
		short result = 0;
		// Kind 1 runs its children only when flags[target] equals param. Kind 4 sets flag target
		// to param == 1 and returns 0, so the caller goes on to the next entry. Kinds 5, 6, 7 and
		// unknown kinds do nothing.
		switch (this.kinds[table][entry])
		{
			case 1:
			{
				if (this.flags[this.targets[table][entry]] == this.params[table][entry])
				{
					for (int i = 0; i < this.children[table][entry].length; ++i)
					{
						// Children are entry indices in the same table, so this recursion walks a
						// tree; the first child that runs an action or switches script decides the
						// result.
						if ((result = this.evaluateNode(unit, table, this.children[table][entry][i], unitTargets)) != 0)
						{
							return result;
						}
					}
				}
				break;
			}
			case 2:
			{
				if (this.applyAction(unit, this.targets[table][entry]))
				{
					return 1;
				}
				return 4;
			}
			case 3:
			{
				// The new script id goes into stats[27]; decideAction then restarts under it.
				unit.stats[27] = this.targets[table][entry];
				return 3;
			}
			case 4:
			{
				this.setFlag(this.targets[table][entry], this.params[table][entry] == 1);
				break;
			}
			case 5:
			{
				break;
			}
			case 7:
			{
				break;
			}
			case 6:
			default:
			{
				return 0;
			}
		}
		return 0;
	}
	
	/**
	 * Rescans enemies, rebuilds the condition flags, then runs the current script. Returns true
	 * when an action asks for another decision. Returns false when an action ends the run or no
	 * node acts.
	 */
	final boolean decideAction(Unit unit)
	{
		int shootScore = -1;
		// Stale targets from the previous call are cleared; targets[7] is only overwritten when a
		// nearest enemy is found.
		unit.targets[3] = null;
		unit.targets[4] = null;
		unit.targets[5] = null;
		unit.targets[6] = null;
		int reach = -1;

		int throwScore = -1;
		int strikeScore = -1;
		int nearestDistance = -1;

		for (int i = 0; i < this.owner.units.size(); ++i)
		{
			final Unit other = (Unit)this.owner.units.elementAt(i);
			// Skips the unit itself and every unit whose team bit is set in this unit's ally mask;
			// for example, a mask of 0b0101 skips teams 0 and 2.
			if ((this.owner.allyMasks[unit.team] & (1 << other.team)) == 0 && other.stats[28] != unit.stats[28])
			{
				if (other.stats[22] > 5)
				{
					if ((unit.visibleMask & (1 << i)) != 0L)
					{
						final int[] pair = new int[2];
						final int[] reply = new int[1];
						pair[0] = unit.stats[28];
						pair[1] = other.stats[28];
						// Command 31 returns bits in reply[0]. Bit 0 enables scoring by command 33
						// into strikeScore and targets[5], bit 1 by command 34 into shootScore and
						// targets[3], and bit 2 by command 35 into throwScore and targets[4].
						this.owner.command(31, pair, reply);

						if (((reach = reply[0]) & 0x1) != 0x0)
						{
							this.owner.command(33, pair, reply);

							// A new candidate wins only if it beats the best score plus
							// random(20): with a best of 50, a score of 60 wins only when the
							// random addend is below 10.
							if (strikeScore == -1 || strikeScore + Config.random(20) < reply[0])
							{
								strikeScore = reply[0];
								unit.targets[5] = other.stats;
							}
						}

						if ((reach & 0x2) != 0x0)
						{
							this.owner.command(34, pair, reply);

							if (shootScore == -1 || shootScore + Config.random(20) < reply[0])
							{
								shootScore = reply[0];
								unit.targets[3] = other.stats;
							}
						}

						if ((reach & 0x4) != 0x0)
						{
							this.owner.command(35, pair, reply);

							if (throwScore == -1 || throwScore + Config.random(20) < reply[0])
							{
								throwScore = reply[0];
								unit.targets[4] = other.stats;
							}
						}
						// The squared distance is enough to compare distances, so no root is
						// taken.
						final int distance = (unit.x - other.x) * (unit.x - other.x) + (unit.y - other.y) * (unit.y - other.y);
						if (nearestDistance == -1 || nearestDistance > distance)
						{
							nearestDistance = distance;
							unit.targets[6] = other.stats;

							unit.targets[7][0] = -(unit.x - other.x);
							unit.targets[7][1] = -(unit.y - other.y);
						}
					}
				}
			}
		}
		this.setFlag(0, false);
		this.setFlag(1, false);
		this.setFlag(3, false);
		// Integer percentage: 25 of 100 gives 25, so the flag is set. A zero stats[4] throws,
		// which ends the run.
		this.setFlag(4, ((unit.stats[22] * 100) / unit.stats[4]) < 30);
		this.setFlag(5, unit.attributes[1] < 5);

		// Each cost is formula 5 with one extra input (4, 6, 5 or 11) and skill mask stats[30],
		// times 100, compared against stats[23]. Flag 10 needs five step costs.
		final int shootCost = computeValue((short)5, unit.stats, unit.attributes, unit.modifiers,
		                            (new int[] {
									4
		}), unit.stats[30]) * 100;

		this.setFlag(16, unit.stats[23] >= shootCost);
		final int stepCost = 100 * computeValue((short)5, unit.stats, unit.attributes, unit.modifiers, new int[] {
		                     6
		             }, unit.stats[30]);
		this.setFlag(10, unit.stats[23] >= stepCost * 5);
		final int throwCost = 100 * computeValue((short)5, unit.stats, unit.attributes, unit.modifiers, new int[] {
		                     5
		             }, unit.stats[30]);
		this.setFlag(13, unit.stats[23] >= throwCost);
		final int strikeCost = 100 * computeValue((short)5, unit.stats, unit.attributes, unit.modifiers, new int[] {
		                     11
		             }, unit.stats[30]);
		
		this.setFlag(7, unit.stats[23] >= strikeCost);

		this.setFlag(8, shootScore != -1);
		this.setFlag(11, throwScore != -1);
		this.setFlag(14, strikeScore != -1);

		this.setFlag(9, shootScore > 90);
		this.setFlag(12, throwScore > 90);
		this.setFlag(15, strikeScore > 90);

		this.setFlag(17, shootScore != -1 || throwScore != -1 || strikeScore != -1);

		this.setFlag(18, false);
		this.setFlag(19, false);
		boolean result = false;
		short entry = 0;

		// Tables run in script order, and only the first entryCounts entries of each are roots.
		// Result 0 moves on to the next entry. A script switch recurses, redoing the scan and the
		// flags under the new script.
		for (int i = 0; i < this.scriptTables[unit.stats[27]].length; ++i)
		{
			entry = 0;
			while (entry < this.entryCounts[this.scriptTables[unit.stats[27]][i]])
			{
				switch (this.evaluateNode(unit, this.scriptTables[unit.stats[27]][i], entry, unit.targets))
				{
					case 1:
						result = true;
						return result;

					case 4:
						result = false;
						return result;

					case 3:
						return this.decideAction(unit);
				}
				++entry;
			}
		}
		return result;
	}

	final short getOffset(int n)
	{
		return this.offsets[n];
	}

	/**
	 * Any exception, such as a null target or a division by zero, silently ends this unit's turn.
	 */
	final void runAi(Unit unit)
	{
		try
		{
			this.stepCounter = 0;
			this.flags = unit.aiFlags;
			while (this.decideAction(unit))
			{
				;
			}
		}
		catch (Exception ex)
		{
		}
	}

	/**
	 * formulas are the byte scripts run by computeValue; lookupTables serve opcode 2; blob is
	 * filled only by loadBlob.
	 */
	byte[][] formulas;
	byte[][] lookupTables;
	byte[] blob;
	byte formulaCount;
	byte lookupTableCount;
	/**
	 * Each formula length is the first byte plus the second times 128, so 0x05, 0x02 gives 261.
	 * The lookup tables are patched from owner.classSkills, so the owner's class data must exist
	 * first. Returns true only when everything succeeds.
	 */
	final boolean loadFormulas(String fileName)
	{
		try
		{
			DataInputStream dataInputStream = new DataInputStream(
				getClass().getResourceAsStream(fileName));
			formulaCount = (byte)dataInputStream.read();
			lookupTableCount = (byte)dataInputStream.read();
			int length = 0;

			formulas = new byte[formulaCount][];
			for (int i = 0; i < formulaCount; i++)
			{
				length = dataInputStream.read() + dataInputStream.read() * 128;
				formulas[i] = new byte[length];
				dataInputStream.readFully(formulas[i], 0, length);
			}

			lookupTables = new byte[lookupTableCount][];
			for (int i = 0; i < lookupTableCount; i++)
			{
				// The length is cast to byte, so only lengths 0..127 allocate.
				length = (byte)dataInputStream.read();
				lookupTables[i] = new byte[length];
				dataInputStream.readFully(lookupTables[i], 0, length);
			}

			dataInputStream.close();

			int[] skillRef =
			{
				0, 8, 12, 16, 20
			};

			for (int m = 0; m < 5; m++)
			{
				for (int i = 0; i < owner.classSkills[m].length; i++)
				{
					// Overwrites columns of lookupTables with class skill data; classes start at columns
					// 0, 8, 12, 16 and 20, so lookupTables needs at least 31 rows.
					lookupTables[17][skillRef[m] + i] = (byte)owner.classSkills[m][i][7];
					lookupTables[30][skillRef[m] + i] = (byte)owner.classSkills[m][i][9];

					lookupTables[25][skillRef[m] + i] = (byte)owner.classSkills[m][i][5];
					lookupTables[20][skillRef[m] + i] = (byte)owner.classSkills[m][i][4];
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	// Evaluates the formula script formulas[formulaId]. Bytes 0..2 hold the number of base, bonus and
	// reduction terms, bytes 3..6 the lengths of the four input arrays. From byte 7 on each term is:
	// input index, operation count, then per operation its opcode, operand and required skill bit (-1 for none).
	final int computeValue(short formulaId, int[] stats, int[] attributes, int[] modifiers, int[] extra, int skillMask)
	{
		// The four inputs are copied back to back into values, and starts holds each segment's
		// offset: counts 3, 2, 1, 1 give starts 0, 3, 5, 6. Each source array must be at least as
		// long as its count.
		final int[] counts = new int[] {
			this.formulas[formulaId][3], this.formulas[formulaId][4], this.formulas[formulaId][5], this.formulas[formulaId][6]
		};
		final int[] values = new int[counts[0] + counts[1] + counts[2] + counts[3]];

		final byte[] starts = new byte[] {
		                        0,
		                        this.formulas[formulaId][3],
		                        (byte)(this.formulas[formulaId][3] + this.formulas[formulaId][4]),
		                        (byte)((this.formulas[formulaId][3] + this.formulas[formulaId][4]) + this.formulas[formulaId][5])
		                    };
		System.arraycopy(stats, 0, values, starts[0], counts[0]);
		System.arraycopy(attributes, 0, values, starts[1], counts[1]);
		System.arraycopy(modifiers, 0, values, starts[2], counts[2]);
		System.arraycopy(extra, 0, values, starts[3], counts[3]);

		short base = 0;
		short bonus = 0;
		short reduction = 0;

		int pos = 7;
		for (byte term = 0; term < this.formulas[formulaId][0] + this.formulas[formulaId][1] + this.formulas[formulaId][2]; ++term)
		{
			int value = values[this.formulas[formulaId][pos + 0]];
			int opOffset = 0;
			for (byte op = 0; op < this.formulas[formulaId][pos + 1]; ++op)
			{
				final byte requiredSkill;
				// An operation is skipped when its required bit is missing from skillMask: skill 3
				// needs bit value 8. A skipped operation still advances opOffset by 3.
				if ((requiredSkill = this.formulas[formulaId][pos + 2 + opOffset + 2]) != -1 && (skillMask & (1 << requiredSkill)) == 0)
				{
					opOffset += 3;
				}
				else
				{
					final byte operand = this.formulas[formulaId][pos + 2 + opOffset + 1];
					final int previous = value;
					// Opcodes: 0 adds, 1 scales by operand/10 (15 on 40 gives 60), 2 reads lookup
					// table operand at the value, 3 reads input segment operand at the value, 5
					// scales by attribute operand/10, 7 divides by the operand, 8 subtracts the
					// value from the operand. Unknown opcodes leave the value unchanged.
					switch (this.formulas[formulaId][pos + 2 + opOffset + 0])
					{
						case 0:
							value = operand + previous;
							break;
						case 1:
							value = operand * previous / 10;
							break;
						case 2:
							value = this.lookupTables[operand][previous];
							break;
						case 3:
							value = values[starts[operand] + previous];
							break;
						case 5:
							value = values[starts[1] + operand] * previous / 10;
							break;
						case 6:
						{
							final int divisor;
							// Opcode 6 divides by another formula's result and keeps the value
							// when that result is 0.
							if ((divisor = this.computeValue((short)operand, stats, attributes, modifiers, extra, skillMask)) != 0)
							{
								value = previous / divisor;
							}
							break;
						}
						case 7:
							value = previous / operand;
							break;
						case 8:
							value = operand - previous;
							break;
						case 9:
							value = this.computeValue((short)(operand + previous), stats, attributes, modifiers, extra, skillMask);
							break;
						case 11:
							// The shift binds after the subtraction: operand 3 with value 4 gives
							// 3 * 8 = 24.
							value = operand * (1 << previous - 1);
							break;
						case 12:
							value = previous * this.computeValue((short)operand, stats, attributes, modifiers, extra, skillMask);
							break;
						case 13:
							// Keeps operand percent and adds a random share of the rest: value
							// 200, operand 75 gives 150 + random(50).
							value = previous * operand / 100 + Config.random(previous * (100 - operand) / 100);
							break;
						default:
							break;
					}
					opOffset += 3;
				}
			}
			// The first [0] terms add to base, the next [1] terms to bonus, and the rest to
			// reduction.
			if (term < this.formulas[formulaId][0])
			{
				base += value;
			}
			else
			{
				if (term < this.formulas[formulaId][0] + this.formulas[formulaId][1])
				{
					bonus += value;
				}
				else
				{
					if (term < this.formulas[formulaId][0] + this.formulas[formulaId][1] + this.formulas[formulaId][2])
					{
						reduction += value;
					}
				}
			}
			pos += 2 + opOffset;
		}
		if (base < 0)
		{
			base = 0;
		}
		if (bonus < 0)
		{
			bonus = 0;
		}
		if (reduction > 100)
		{
			reduction = 100;
		}
		else if (reduction < 0)
		{
			reduction = 0;
		}
		// Base grows by bonus percent, then shrinks by reduction percent: base 50, bonus 20,
		// reduction 10 give (50 + 10) * 90 / 100 = 54.
		return (base + bonus * base / 100) * (100 - reduction) / 100;
	}

	/**
	 * The length is the low byte plus the high byte times 128, both signed, so 0x10, 0x01 gives
	 * 144; a byte above 127 counts as negative.
	 */
	final boolean loadBlob(String fileName)
	{
		try
		{
			final DataInputStream dataInputStream = new DataInputStream(
				getClass().getResourceAsStream(fileName));

			byte low = (byte)dataInputStream.read();
			byte high = (byte)dataInputStream.read();
			int n = low + high * 128;

			this.blob = new byte[n];
			dataInputStream.readFully(this.blob, 0, n);

			dataInputStream.close();

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return false;
		}
		return true;
	}	
	int stepCounter;
}
