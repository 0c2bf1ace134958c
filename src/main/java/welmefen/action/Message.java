package welmefen.action;

import welmefen.schema.Box;

public class Message {
	public Box box;
	public String msgText;
	
	public Message(Box b, String m) {
		//defaults to an error
		this(b,m,true);
	}
	
	/**
	 * Marks the box as error or warning and turns blinking on. A fresh SyntaxInfo is created when
	 * the box has none.
	 */
	public Message(Box b, String m, boolean iserror) {
		box=b;
		msgText=m;
		
		//need to set the box to "error state"
		
		SyntaxInfo s=box.getSyntaxInfo();
		if (s==null) {
			s=new SyntaxInfo();
		}
		
		if (iserror) {
			s.setError(SyntaxInfo.ERROR);
		} else {
			s.setError(SyntaxInfo.WARNING);
		}
		//msgs always blink
		s.setBlink(true);
		box.setSyntaxInfo(s);
	}
	
	
	public void setBox(Box b) {
		box=b;
	}
	
	public void setText(String s) {
		msgText=s;
	}

}
