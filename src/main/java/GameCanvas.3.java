import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Image;

/**
 * Full-screen canvas whose tick() runs the town dialog as a state machine; the current step is
 * state[STATE_SHOWDIALOG], and state[53] records which step to return to after a message.
 */
final class GameCanvas extends FullCanvas implements Runnable {

	/**
	 * Key codes that the Nokia FullCanvas reports for the right and left soft keys.
	 */
	public final static int RIGHT_SOFT_KEY = -7;
	public final static int LEFT_SOFT_KEY = -6;

	// index into state[] that holds the current town dialog step
	private final static int STATE_SHOWDIALOG = 52;

	private int [] state = new int [ 75 ]; // contains state from state machine

	private String mercenaryName;

	private int [] stats = new int [ 14 ];

	private String [] itemLabels = new String [ 22 ];

	private static Image cachedImage = null;
	private static Image overlayImage = null;

	private String [] itemNames = new String [ 35 ];
	private int [][] itemData = new int [ 35 ][ 4 ];
	private int [] bagItems = new int [ 30 ];
	private int [] slotIndex = new int [ 30 ];
	private int [] menuItems = new int [ 31 ];
	private String [] Text = new String [ 146 ];

	/**
	 * Experience total needed to leave each level, indexed by level - 1, so the level in stats[5]
	 * must stay within 1..21.
	 */
	private int [] levelThreshold = { 20, 50, 100, 170, 270, 410, 600, 850, 1200, 1850, 2500, 3500, 4500, 5700, 7200, 8800, 11000,
						 12500, 14500, 65535, 65536 };

	/**
	 * Per-level cap on stats[6], indexed by level - 1 like levelThreshold.
	 */
	private int [] expThresholds = { 20, 30, 50, 70, 90, 120, 150, 180, 220, 260, 300, 350, 400, 450, 520, 590, 680, 770, 880, 990,
						 65535 };

	private int [] initialStats = { 8, 0, 0, 0, 26, 0, 0, 0 };

	private String [] townMenu = { "Church", "Store", "Tool", "Status", "Leave", "Quit" };

	private String [] shoppingMenu = { "Buy Equipments", "Buy Armature", "Buy Shield", "Buy Tools", "In Bag", "Leave" };

	static boolean active = true;

	/**
	 * Current town section: 0 for the menu, 1 church, 2 store, 4 status; the tool list leaves it
	 * unchanged.
	 */
	int mapX = 0;

	// key bits in state[0]: up/left 0x1000|4, down/right 0x8000|0x100,
	// select 0x10000|0x20|0x40000, back 0x20000
	private void tick()
	{
		// Back leaves the town, saving state[47] in state[57], except in steps that read the back
		// bit themselves (6, 8, 9, 12, 13, 20), that ignore it (11), or that run save and load
		// (18, 21, 22).
		if( (state[0] & 0x20000) != 0 && state[ STATE_SHOWDIALOG ] != 18 && state[ STATE_SHOWDIALOG ] != 6 && state[ STATE_SHOWDIALOG ] != 8
			&& state[ STATE_SHOWDIALOG ] != 12 && state[ STATE_SHOWDIALOG ] != 13 && state[ STATE_SHOWDIALOG ] != 9 && state[ STATE_SHOWDIALOG ] != 11
			&& state[ STATE_SHOWDIALOG ] != 20 && state[ STATE_SHOWDIALOG ] != 21 && state[ STATE_SHOWDIALOG ] != 22 )
		{
			state[45] = 0;
			state[57] = state[47];
			state[47] = 6;
			updateMessage();
			return;
		}
		switch(state[STATE_SHOWDIALOG])
		{
		// Steps 0 and 1 wait 10 ticks, counted in state[54], before showing the town menu with its
		// cursor on the first entry.
		case 0:
			showText("", 0);
			state[ 54 ] = 0;
			state[ STATE_SHOWDIALOG ] = 1;
			updateMessage();
			break;
		case 1:
			state[ 54 ]++;
			if( state[ 54 ] == 10 )
			{
				state[ 41 ] = 0;
				state[ STATE_SHOWDIALOG ] = 3;
				updateMessage();
			}
			break;
		// After the 10-tick wait, state[70] picks the follow-up: 0 saves (17), 1 loads level 3
		// (21), 2 leaves through state[47] = 2.
		case 2:
			state[ 54 ]++;
			if( state[ 54 ] == 10 )
			{
				if( state[ 70 ] == 0 )
				{
					state[ STATE_SHOWDIALOG ] = 17;
					updateMessage();
				}
				else if( state[ 70 ] == 1)
				{
					state[ 49 ] = 3;
					state[ STATE_SHOWDIALOG ] = 21;
					updateMessage();
				}
				else if( state[ 70 ] == 2)
				{
					if( state[71] == 1)
						state[ 44 ] = 0;
					else
						state[ 44 ] = 1;
					playTrack(0);
					state[ 47 ] = 2;
					updateMessage();
				}
			}
			break;
		case 3:
			showText(Text[ 107 ], 0);
			state[ STATE_SHOWDIALOG ] = 4;
			updateMessage();
			break;
		case 4:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// Adding 6 - 1 instead of subtracting 1 keeps Java's % from going negative, so 0
				// wraps to 5; the six entries match townMenu.
				state[ 41 ] = ( state[ 41 ] + 6 - 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 41 ] = ( state[ 41 ] + 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 41 ] == 0 )
				{
					state[ 42 ] = 0;
					state[ STATE_SHOWDIALOG ] = 5;
					mapX = 1;
					updateMessage();
				}
				else if( state[ 41 ] == 1)
				{
					state[ 43 ] = 0;
					state[ STATE_SHOWDIALOG ] = 7;
					mapX = 2;
					updateMessage();
				}
				else if( state[ 41 ] == 2)
				{
					showText(townMenu[2], 0);
					state[ 14 ] = 0;
					buildMenu(4);
					state[ STATE_SHOWDIALOG ] = 9;
					updateMessage();
				}
				else if( state[ 41 ] == 3 )
				{
					mapX = 4;
					// stats[5] is the level, stats[0] the experience
					if( stats[ 5 ] != 21 )
					{
						// Shows experience still needed, for example level 3 with 70 experience
						// gives 100 - 70 = 30; level 21 shows 0 instead of reading the 65536 end
						// marker.
						showText(new StringBuffer().append(Text[143]).append(levelThreshold[ stats[ 5 ] - 1 ] - stats[ 0 ]).append(Text[144]).toString(), 0);
					}
					else
					{
						showText(new StringBuffer().append(Text[143]).append(0).append(Text[144]).toString(), 0);
					}
					state[ STATE_SHOWDIALOG ] = 11;
					updateMessage();
				}
				else if( state[ 41 ] == 4 )
				{
					showText("", 0);
					state[ 54 ] = 0;
					stats[ 8 ] = 962;
					stats[ 9 ] = 0;
					state[ 37 ] = 0;
					state[ 35 ] = 0;
					// Leave goes through the 10-tick wait and then loads level 3 via steps 21 and
					// 22.
					state[ 70 ] = 1;
					state[ STATE_SHOWDIALOG ] = 2;
					updateMessage();
				}
				else if( state[ 41 ] == 5 )
				{
					showText(townMenu[5], 0);
					state[ 40 ] = 0;
					state[ STATE_SHOWDIALOG ] = 20;
					updateMessage();
				}
			}
			break;
		// Steps 5 and 7 show a greeting and come back through step 15, which sends 5 to the church
		// menu (6) and 7 to the store menu (8).
		case 5:
			showText(Text[ 111 ], 0);
			state[ 53 ] = state[ STATE_SHOWDIALOG ];
			state[ STATE_SHOWDIALOG ] = 15;
			updateMessage();
			break;
		case 6:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				state[ 42 ] = ( state[ 42 ] + 3 - 1 ) % 3;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 42 ] = ( state[ 42 ] + 1 ) % 3;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 42 ] == 0 )
				{
					showText(Text[ 113 ], 0);
					// state[24] = 0 puts the yes/no cursor of step 16 on the first answer.
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 42 ] == 1 )
				{
					showText(Text[ 115 ], 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 42 ] == 2 )
				{
					showText("", 0);
					state[ STATE_SHOWDIALOG ] = 3;
					mapX = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_SHOWDIALOG ] = 3;
				mapX = 0;
				updateMessage();
			}
			break;
		case 7:
			showText(Text[ 117 ], 0);
			state[ 53 ] = state[ STATE_SHOWDIALOG ];
			state[ STATE_SHOWDIALOG ] = 15;
			updateMessage();
			break;
		case 8:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// The six store entries match shoppingMenu; 0..3 buy, 4 sells from the bag, 5
				// returns to town.
				state[ 43 ] = ( state[ 43 ] + 6 - 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 43 ] = ( state[ 43 ] + 1 ) % 6;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				// The list cursor is reset before buildMenu fills menuItems for the chosen
				// category.
				state[ 14 ] = 0;
				state[ 16 ] = 0;
				if( state[ 43 ] == 0 )
				{
					showText(Text[ 121 ], 0);
					buildMenu(0);
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 1 )
				{
					showText(Text[ 122 ], 0);
					buildMenu(1);
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 2 )
				{
					showText(Text[ 123 ], 0);
					buildMenu(2);
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 3 )
				{
					showText(Text[ 124 ], 0);
					buildMenu(3);
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 4 )
				{
					showText(Text[ 119 ], 0);
					buildMenu(4);
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 43 ] == 5 )
				{
					showText("", 0);
					state[ STATE_SHOWDIALOG ] = 3;
					mapX = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_SHOWDIALOG ] = 3;
				mapX = 0;
				updateMessage();
			}
			break;
		case 9:
			if( listSelect() == 1 )
			{
				// -2 in menuItems marks the leave entry of a list.
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_SHOWDIALOG ] = 3;
					mapX = 0;
					updateMessage();
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 0 )
				{
					// Item types 0..2 toggle the matching equipment slot stats[10..12]; selecting
					// the equipped item again stores -1 so the slot is empty.
					if( stats[ 10 ] == slotIndex[ state[14] ] )
						stats[ 10 ] = -1;
					else
						stats[ 10 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 1 )
				{
					if( stats[ 11 ] == slotIndex[ state[14] ] )
						stats[ 11 ] = -1;
					else
						stats[ 11 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 2 )
				{
					if( stats[ 12 ] == slotIndex[ state[14] ] )
						stats[ 12 ] = -1;
					else
						stats[ 12 ] = slotIndex[ state[14] ];
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][0] == 3 )
				{
					showText(new StringBuffer().append(mercenaryName).append(Text[6]).append(itemNames[ menuItems[ state[14] ] ]).append(Text[130]).toString(), 1);
					state[ STATE_SHOWDIALOG ] = 10;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_SHOWDIALOG ] = 3;
				mapX = 0;
				updateMessage();
			}
			break;
		case 10:
			if( state[ 18 ] == 1 )
			{
				if( menuItems[ state[ 14 ] ] == 24 )
				{
					removeHandCard(state[ 14 ]);
					// Restores 20% of the cap plus nextRandom(cap / 10 + 1), for example cap 20
					// gives 4 + nextRandom(3), then clamps to the cap.
					int addExp = expThresholds[ stats[ 5 ] - 1 ] * 2 / 10 + nextRandom(expThresholds[ stats[ 5 ] - 1 ] / 10 + 1);
					stats[ 6 ] = stats[ 6 ] + addExp;
					if( stats[ 6 ] > expThresholds[ stats[ 5 ] - 1 ] )
						stats[ 6 ] = expThresholds[ stats[ 5 ] - 1 ];
					showText(new StringBuffer().append(mercenaryName).append(Text[ 131 ]).toString(), 1);
					// Returning through 9 rebuilds the tool list, since the item was just removed
					// from the bag.
					state[ 53 ] = 9;
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( menuItems[ state[ 14 ] ] == 25 )
				{
					// Item 25 is used up only while stats[13] is 1; otherwise nothing is removed.
					if( stats[ 13 ] == 1 )
					{
						removeHandCard(state[ 14 ]);
						stats[ 13 ] = 0;
						showText(new StringBuffer().append(mercenaryName).append(Text[ 132 ]).toString(), 1);
						state[ 53 ] = 9;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
					else
					{
						showText(Text[ 133 ], 1);
						state[ 53 ] = 9;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
				}
				else
				{
					showText(Text[ 133 ], 1);
					state[ 53 ] = 9;
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
			}
			break;
		case 11:
			if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				showText("", 0);
				state[ STATE_SHOWDIALOG ] = 3;
				mapX = 0;
				updateMessage();
			}
			break;
		case 12:
			if( listSelect() == 1 )
			{
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_SHOWDIALOG ] = 7;
					updateMessage();
				}
				else
				{
					showText(new StringBuffer().append(itemNames[ menuItems[ state[ 14 ] ] ]).append(Text[ 6 ]).append(Integer.toString( itemData[ menuItems[ state[ 14 ] ] ][1] )).append(Text[ 125 ]).toString(), 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_SHOWDIALOG ] = 7;
				updateMessage();
			}
			break;
		case 13:
			if( listSelect() == 1 )
			{
				if( menuItems[ state[ 14 ] ] == -2 )
				{
					state[ STATE_SHOWDIALOG ] = 7;
					updateMessage();
				}
				else if( itemData[ menuItems[ state[ 14 ] ] ][2] == 0 )
				{
					showText(Text[ 145 ], 1);
					state[ 53 ] = 8;
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else
				{
					showText(new StringBuffer().append(itemNames[ menuItems[ state[ 14 ] ] ]).append(Text[ 6 ]).append(Integer.toString( itemData[ menuItems[ state[ 14 ] ] ][2] )).append(Text[ 126 ]).toString(), 0);
					state[ 24 ] = 0;
					state[ 53 ] = state[ STATE_SHOWDIALOG ];
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				state[ STATE_SHOWDIALOG ] = 7;
				updateMessage();
			}
			break;
		case 15:
			// message acknowledged: go on depending on the step that showed it
			if( state[ 18 ] == 1 )
			{
				if( state[ 53 ] == 5 )
				{
					state[ STATE_SHOWDIALOG ] = 6;
					updateMessage();
				}
				else if( state[ 53 ] == 6 )
				{
					state[ 24 ] = 0;
					state[ STATE_SHOWDIALOG ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 7 )
				{
					state[ STATE_SHOWDIALOG ] = 8;
					updateMessage();
				}
				else if( state[ 53 ] == 8 )
				{
					// After a store message, entries 0..3 reopen the buy list and entry 4 reopens
					// the sell list.
					if( state[ 43 ] == 0 || state[ 43 ] == 1 || state[ 43 ] == 2 || state[ 43 ] == 3 )
					{
						state[ STATE_SHOWDIALOG ] = 12;
						updateMessage();
					}
					else if( state[ 43 ] == 4 )
					{
						state[ STATE_SHOWDIALOG ] = 13;
						updateMessage();
					}
				}
				else if( state[ 53 ] == 14 )
				{
					state[ 24 ] = 0;
					state[ STATE_SHOWDIALOG ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 12 || state[ 53 ] == 13 )
				{
					state[ 24 ] = 0;
					state[ STATE_SHOWDIALOG ] = 16;
					updateMessage();
				}
				else if( state[ 53 ] == 9 )
				{
					showText(townMenu[2], 0);
					state[ 14 ] = 0;
					buildMenu(4);
					state[ STATE_SHOWDIALOG ] = 9;
					updateMessage();
				}
				else if( state[ 53 ] == 20 )
				{
					// For the quit question the cursor starts on the second answer.
					state[ 24 ] = 1;
					state[ STATE_SHOWDIALOG ] = 16;
					updateMessage();
				}
			}
			break;
		case 16:
			// yes/no question
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				// With only two answers, up and down both just toggle.
				state[ 24 ] = ( state[ 24 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 24 ] = ( state[ 24 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 24 ] == 0 )
				{
					if( state[ 53 ] == 6 )
					{
						if( state[ 42 ] == 0 )
						{
							// First church option fills stats[6] to the level cap and clears
							// stats[13].
							stats[ 6 ] = expThresholds[ stats[ 5 ] - 1 ];
							stats[ 13 ] = 0;
							showText(Text[ 106 ], 0);
							state[ 53 ] = 5;
						}
						else if( state[ 42 ] == 1 )
						{
							// Second church option saves: step 2 waits, then 17, 18 (saveGame) and
							// 19; return skips the step 15 set below.
							state[ 54 ] = 0;
							state[ 70 ] = 0;
							state[ STATE_SHOWDIALOG ] = 2;
							updateMessage();
							return;
						}
					}
					else if( state[ 53 ] == 12 )
					{
						// stats[1] holds the money
						if( stats[ 1 ] >= itemData[ menuItems[ state[ 14 ] ] ][1] )
						{
							// addHandCard gives the bag slot or -1 when the bag has no room; money
							// is taken only after the item was added.
							int addToBagReturn = addHandCard(menuItems[ state[ 14 ] ]);
							if( addToBagReturn != -1 )
							{
								stats[ 1 ] -= itemData[ menuItems[ state[ 14 ] ] ][1];
								// Items of types 0..2 lead to an equip question (state[53] = 14);
								// type 3 items do not.
								if( itemData[ bagItems[ addToBagReturn ] ][0] != 3 )
								{
									showText(Text[ 127 ], 0);
									state[ 53 ] = 14;
								}
								else
								{
									showText(Text[ 110 ], 0);
									state[ 53 ] = 8;
								}
							}
							else
							{
								showText(Text[ 109 ], 0);
								state[ 53 ] = 8;
							}
						}
						else
						{
							showText(Text[ 108 ], 0);
							state[ 53 ] = 8;
						}
					}
					else if( state[ 53 ] == 13 )
					{
						removeHandCard(state[ 14 ]);
						stats[ 1 ] += itemData[ menuItems[ state[ 14 ] ] ][2];
						// Money is clamped to 99999.
						if( stats[ 1 ] > 99999 )
							stats[ 1 ] = 99999;
						showText(Text[ 110 ], 0);
						buildMenu(4);
						state[ 53 ] = 8;
					}
					else if( state[ 53 ] == 14 )
					{
						// equip the item just bought
						if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 0 )
							stats[ 10 ] = slotIndex[ state[60] - 1 ];
						else if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 1 )
							stats[ 11 ] = slotIndex[ state[60] - 1 ];
						else if( itemData[ bagItems[ slotIndex[ state[60] - 1 ] ] ][0] == 2 )
							stats[ 12 ] = slotIndex[ state[60] - 1 ];
						showText(Text[ 110 ], 0);
						state[ 53 ] = 8;
					}
					else if( state[ 53 ] == 20 )
					{
						// Quit confirmed: after the 10-tick wait, step 2 sets state[47] = 2 and
						// plays track 0.
						showText("", 0);
						state[ 54 ] = 0;
						state[ 70 ] = 2;
						state[ STATE_SHOWDIALOG ] = 2;
						updateMessage();
						return;
					}
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else if( state[ 24 ] == 1 )
				{
					if( state[ 53 ] == 6 )
					{
						showText(Text[ 112 ], 0);
						state[ 53 ] = 5;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 12 )
					{
						showText(Text[ 118 ], 0);
						state[ 53 ] = 8;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 13 )
					{
						showText(Text[ 120 ], 0);
						state[ 53 ] = 8;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 14 )
					{
						showText(Text[ 110 ], 0);
						state[ 53 ] = 8;
						state[ STATE_SHOWDIALOG ] = 15;
						updateMessage();
					}
					else if( state[ 53 ] == 20 )
					{
						showText(townMenu[5], 0);
						state[ STATE_SHOWDIALOG ] = 20;
						updateMessage();
					}
				}
			}
			break;
		case 17:
			state[ STATE_SHOWDIALOG ] = 18;
			updateMessage();
			break;
		case 18:
			saveGame();
			state[ STATE_SHOWDIALOG ] = 19;
			updateMessage();
			break;
		case 19:
			if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				// state[53] = 5 makes step 15 reopen the church menu after the save message.
				showText(Text[ 116 ], 0);
				state[ 53 ] = 5;
				state[ 41 ] = 0;
				state[ STATE_SHOWDIALOG ] = 15;
			}
			break;
		case 20:
			if( (state[ 0 ] & 0x1000) != 0 || (state[ 0 ] & 4) != 0 )
			{
				state[ 40 ] = ( state[ 40 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x8000) != 0 || (state[ 0 ] & 0x100) != 0 )
			{
				state[ 40 ] = ( state[ 40 ] + 1 ) % 2;
			}
			else if( (state[ 0 ] & 0x10000) != 0 || (state[ 0 ] & 0x20) != 0 || (state[ 0 ] & 0x40000) != 0 )
			{
				if( state[ 40 ] == 0 )
				{
					showText(Text[ 142 ], 0);
					state[ 53 ] = 20;
					state[ STATE_SHOWDIALOG ] = 15;
					updateMessage();
				}
				else
				{
					showText("", 0);
					state[ STATE_SHOWDIALOG ] = 3;
					mapX = 0;
					updateMessage();
				}
			}
			else if( (state[ 0 ] & 0x20000) != 0 )
			{
				showText("", 0);
				state[ STATE_SHOWDIALOG ] = 3;
				mapX = 0;
				updateMessage();
			}
			break;
		case 21:
			// state[49] was set to 3 by step 2.
			loadLevel(state[ 49 ]);
			state[ STATE_SHOWDIALOG ] = 22;
			updateMessage();
			break;
		case 22:
			showText("", 0);
			playTrack(1);
			state[ 54 ] = 0;
			state[ 48 ] = 0;
			// state[47] = 10 hands control away from the town dialog.
			state[ 47 ] = 10;
			updateMessage();
			break;
		}

		// Every step except the status screen (11) advances the text each tick.
		if( state[ STATE_SHOWDIALOG ] != 11 )
			advanceText();
	}
}
