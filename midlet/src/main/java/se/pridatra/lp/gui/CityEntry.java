/*
 * Holds a named city point for the picker list; toString returns the name, so the entry appears as
 * its name when shown as text.
 */
package se.pridatra.lp.gui;

	class CityEntry {
		/**
		 * Public and mutable: the picker overwrites the name of entry 0 on every frame.
		 */
		public String name;
		public int latitude;
		public int longitude;
		
		// The GUI screen this entry belongs to.
		private final Page screen;				
		
		CityEntry(Page gUIScreen, String name, int latitude2, int longitude2) {
			screen = gUIScreen;	
			this.name = null;
			this.latitude = 0;
			this.longitude = 0;
			this.name = name;
			this.latitude = latitude2;
			this.longitude = longitude2;
		}		
		
		public String toString() {
			return this.name;
		}
	}
