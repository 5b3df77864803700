/*
 * Builds the menu tree as LCDUI commands, each holding an event id, a method name, an optional
 * parameter, a visibility flag and optional child commands. Constructors fill different subsets of
 * these fields and leave the rest at their field defaults. buildSearchMenu assembles the search
 * command and its children from a caller code and from whether routing has a route.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lp.Lightpilot;
import se.pridatra.lp.Palette;

/**
 * Used to describe commands in the menu tree. Commands either trigger an event
 * in the screen or point to other MenuCommands.
 */
public final class MenuCommand extends Command {
	/**
	 * Any field a constructor leaves unset keeps its default here: no parameter, visible, no
	 * subcommands, flags 0 and the palette's default method name.
	 */
	public short eventId = 0;
	public String methodName = Palette.defaultMethodName;
	public String parameter = null;
	public boolean visible = true;
	public Vector subCommands = null;
	public int flags = 0;
	
	/**
	 * Only this path takes a custom priority and command type. Every public constructor uses
	 * Command.ITEM with priority 2.
	 */
	private MenuCommand(String label, short eventId, int priority, int commandType) {
		super(label, commandType, priority);
		this.eventId = eventId;
	}
	
	public static MenuCommand createCommand(String label, short eventId,
			int priority, int commandType) {
		return new MenuCommand(label, eventId, priority, commandType);
	}
	
	public MenuCommand(String label, short eventId) {
		super(label, Command.ITEM, 2);
		this.eventId = eventId;
	}
	
	public MenuCommand(String label, short eventId, String methodName,
			String parameter, Vector subCommands, int flags) {
		super(label, Command.ITEM, 2);
		this.eventId = eventId;
		this.methodName = methodName;
		this.parameter = parameter;
		this.subCommands = subCommands;
		this.flags = flags;
	}
	
	public MenuCommand(String label, short eventId, String methodName,
			String parameter) {
		super(label, Command.ITEM, 2);
		this.eventId = eventId;
		this.methodName = methodName;
		this.parameter = parameter;
	}
	
	public MenuCommand(String label, short eventId, String methodName,
			String parameter, boolean visible) {
		super(label, Command.ITEM, 2);
		this.eventId = eventId;
		this.methodName = methodName;
		this.parameter = parameter;
		this.visible = visible;
	}
	
	public MenuCommand(String label, short eventId, String methodName) {
		super(label, Command.ITEM, 2);
		this.eventId = eventId;
		this.methodName = methodName;
	}

	/**
	 * A caller of 0 returns a bare search command with null subCommands, 4 skips the
	 * position-based entries, and 3 swaps the nearby entry's label and id. For example, caller 1
	 * with an active route gives the two route entries, the 158 entry, the five fixed entries and
	 * favourites, which is nine children in all.
	 */
	public static MenuCommand buildSearchMenu(int caller) {
		Vector commandVector = null;
		if (caller != 0) {
			commandVector = new Vector();
			if (caller != 4) {
				// The two route entries appear only while routing reports a route, and they come
				// before the nearby entry.
				boolean hasRoute = Lightpilot.routing.getRoute() != null;
				if (hasRoute) {
					commandVector.addElement(new MenuCommand("Längs rutten",
							(short) 136, "findNearby"));
					commandVector.addElement(new MenuCommand("Nära destinationen",
							(short) 152, "findNearby"));
				}
				if (caller == 3) {
					commandVector.addElement(new MenuCommand("I närheten",
							(short) 20, "findNearby"));
				} else {
					commandVector.addElement(new MenuCommand("Nära mig",
							(short) 158, "findNearby"));
				}
			}
			commandVector.addElement(new MenuCommand("Person",
					(short) 51, "findPerson"));
			commandVector.addElement(new MenuCommand("Företag",
					(short) 52, "findCompany"));
			commandVector.addElement(new MenuCommand("Adress",
					(short) 49, "findAddress"));
			commandVector.addElement(new MenuCommand("Korsning",
					(short) 139, "findIntersection"));
			commandVector.addElement(new MenuCommand("Position",
					(short) 48, "findPosition"));
			if (caller != 0) {
				commandVector.addElement(new MenuCommand("Favoriter",
						(short) 50, "favourites"));
			}
		}
		return new MenuCommand("Sök", (short) 18, "find", null,
				commandVector, 0);
	}

	/**
	 * Returns a new command on each call.
	 */
	public static MenuCommand settingsCommand() {
		return new MenuCommand("Inställningar", (short) 31, "settings");
	}
}
