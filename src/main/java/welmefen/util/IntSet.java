package welmefen.util;

/**
 * A set of int values: adding a value already in the set leaves it unchanged, so size() counts
 * the distinct values added since the last clear().
 */
public class IntSet {

	private int[] elements = new int[8];
	private int count = 0;

	public void addElement(int value) {
		for (int i = 0; i < count; i++) {
			if (elements[i] == value) {
				return;
			}
		}
		if (count == elements.length) {
			int[] larger = new int[elements.length * 2];
			System.arraycopy(elements, 0, larger, 0, count);
			elements = larger;
		}
		elements[count++] = value;
	}

	public int size() {
		return count;
	}

	public void clear() {
		count = 0;
	}
}
