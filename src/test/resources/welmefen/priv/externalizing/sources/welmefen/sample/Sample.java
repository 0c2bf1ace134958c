package welmefen.sample;

import welmefen.resources.Messages;

/* Source made for the StringsReporter run.
   "a string in a comment" is not counted */
class Sample {
    String plain = "not routed";
    String routed = Messages.getString("Missing from the bundle");
    String ignored = "file.txt"; //$NON-NLS-1$
    String wrongIndex = "x"; //$NON-NLS-2$
    // "a commented string"
}
