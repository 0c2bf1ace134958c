/*
 * Holds a box's syntax category, error status and blink state, and derives its foreground,
 * background and frame colors from three tables. Every setter except setBlink calls refresh, so
 * the colors follow at once; a setBlink change only shows at the next refresh.
 */
package welmefen.action;

import java.awt.Color;

public class SyntaxInfo {
		public static final int NONE=0;
		public static final int OPERATOR=1;
		public static final int OPERAND=2;
		public static final int FUNCTION=3;
		public static final int WHITESPACE=4;
		public static final int FENCE=5;
		
		//when it doesnt fit the normal syntax, words, categories
		public static final int WARNING=6; 
		public static final int ERROR=7;
		
		/**
		 * Type and errorStatus index these eight-entry tables, so values outside 0 to 7 throw in
		 * refresh.
		 */
		private static Color FG_COLORS[]={Color.black, Color.red, Color.blue, Color.green.darker(), Color.black, Color.black, Color.black, Color.black};
		private static Color BG_COLORS[]={null,null,null,null,null,null,Color.yellow,Color.red};
		private static Color FRAME_COLORS[]={Color.white, Color.white, Color.white, Color.white, Color.white, Color.gray, Color.yellow, Color.red};
		
		public int type=NONE;
		public int errorStatus=NONE;
		public int framestyle;
		public boolean blink;
		private Color fgcolor;
		private Color bgcolor;
		private Color framecolor;
		
		protected boolean blink_on;
		
		public SyntaxInfo() {
			type=NONE;
			refresh();
		}

		public SyntaxInfo(int tpe) {
			type=tpe;
			refresh();
		}
		
		public Color getForegroundColor() {
			return fgcolor;
		}
		
		public Color getBackgroundColor() {
			return bgcolor;
		}
		
		public Color getFrameColor() {
			return framecolor;
		}
		
		
		public void setType(int tpe) {
			type=tpe;
			refresh();
		}
		
		
		public void setError(int tpe) {
			errorStatus=tpe;
			blink=true;
			refresh();
		}
		
		public void setBlink(boolean b) {
			blink=b;
		}

		public void setFrame(int tpe) {
			framestyle=tpe;
			refresh();
		}

		//recompute the colors from type, error status and blink state
		protected void refresh() {
	
			// With an error and blinking, the off phase shows the type's colors and the on phase
			// the error colors. For example, an OPERATOR with ERROR alternates red text with no
			// fill against black text on red with a red frame. Without an error, a blinking box's
			// off phase sets every color to null.
			if (errorStatus!=NONE) {
				if (!blink_on && blink) {
					fgcolor=FG_COLORS[type];
					bgcolor=BG_COLORS[type];
					framecolor=FRAME_COLORS[type];
				} else {
					
					fgcolor=FG_COLORS[errorStatus];
					bgcolor=BG_COLORS[errorStatus];
					framecolor=FRAME_COLORS[errorStatus];
				}
			} else if (!blink_on && blink) {
				fgcolor=null;
				bgcolor=null;
				framecolor=null;
			} else {
				fgcolor=FG_COLORS[type];
				bgcolor=BG_COLORS[type];
				framecolor=FRAME_COLORS[type];
			}
		}
}
