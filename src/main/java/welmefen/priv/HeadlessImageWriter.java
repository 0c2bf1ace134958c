/*
 * Passes a MathML string, the output name test.gif and the format gif to ImageWriter.makeImage,
 * then prints done or any exception's message.
 */
package welmefen.priv;

import welmefen.app.ImageWriter;

public class HeadlessImageWriter {
	
	public static void main(String args[]){
		try {
			ImageWriter im=new ImageWriter();
			im.makeImage("<math><mi>x</mi><mo>+</mo><mn>9</mn></math>","test.gif","gif");
			System.out.println("done");
		} catch (Exception e) {
			System.out.println("error: "+e.getMessage());
		}
	}
}
