package welmefen.jpeg;

class Huffman
{
    private int[]  freq;
    private int[]  codesize;

    private int[]  bits;
    private int[]  huffval;
    private int[]  huffsize;
    private int[]  huffcode;
    private int[]  ehufco;
    private int[]  ehufsi;
    int            nsymbols    = 163;
    int            lastk;                // stores last value of k in huffsize
                                          // table

    /**
     * The huffman class codes symbols using Huffmans algorithm, and creates c
     * and d tables suitable for JPEG files.
     */
    public Huffman()
    {
        freq = new int[nsymbols];
        bits = new int[33];
        codesize = new int[nsymbols];
        huffval = new int[nsymbols];
        huffsize = new int[nsymbols];
        huffcode = new int[nsymbols];
        ehufco = new int[nsymbols];
        ehufsi = new int[nsymbols];

        freq[nsymbols - 1] = 1; // Make sure the all 1's code is not used

    }

    public void countFrequencies(int symbol)
    {
        freq[symbol]++;
    }

    public void generateTables()
    {
        codeSize();
        countBits();
        sortInput();
        generateSizeTable();
        generateCodeTable();
        orderCodes();
    }

    public int getCode(int symbol)
    {
        return ehufco[symbol];
    }

    public int getCodeLength(int symbol)
    {
        return ehufsi[symbol];
    }

    public int numberOfCodes()
    {
        int i;
        int tot = 0;
        for (i = 1; i < 17; i++)
            tot += numberOfCodes(i);
        return tot;
    }

    public int numberOfCodes(int i)
    {
        return bits[i];
    }

    public int[] getSymbols()
    {
        int[] tmp;

        tmp = new int[lastk];

        System.arraycopy(huffval, 0, tmp, 0, lastk);

        return tmp;
    }

    private void codeSize()
    {
        int i, j, imin1, imin2;
        int[] others;

        others = new int[freq.length];

        for (i = 0; i < others.length; i++)
            others[i] = -1; // No other symbols

        while (true)
        {
            imin1 = findMin(-1);
            imin2 = findMin(imin1);

            if (imin2 == -1)
                break;

            freq[imin1] += freq[imin2]; // Add second lowest to lowest
            freq[imin2] = 0;
            codesize[imin1]++;

            // Increase the code size of other symbols also contained in the
            // null leaf
            j = imin1;
            while (others[j] != -1)
            {
                j = others[j];
                codesize[j]++;
            }

            // previous traversal added null leaf
            // add other leaface to the null leaf
            others[j] = imin2;

            // we have to traverse through tree for all symbols in linked list
            // and add one more leaf to everyone in order
            // to add a bit to the codelength of the symbol

            // traverse the second list
            codesize[imin2]++;
            j = imin2;
            while (others[j] != -1)
            {
                j = others[j];
                codesize[j]++;
            }

        }

    }

    private void countBits()
    {
        int i;

        for (i = 0; i < codesize.length; i++)
        {
            if (codesize[i] == 0)
                continue;
            bits[codesize[i]]++;
        }

        adjustBits();
    }

    private void adjustBits()
    {
        int i, j;

        i = 32;
        do
        {
            if (bits[i] > 0)
            {
                j = i - 1;
                do
                {
                    j--;
                } while (bits[j] <= 0);
                bits[i] -= 2;
                bits[i - 1]++;
                bits[j + 1] += 2;
                bits[j]--;
            } else
            {
                i--;
                if (i == 16)
                {
                    while (bits[i] == 0)
                        i--;
                    bits[i]--;
                    break;
                }
            }

        } while (true);
    }

    private void sortInput()
    {
        int i, j, k;

        k = 0;
        for (i = 1; i <= 32; i++)
        {
            for (j = 0; j < (nsymbols - 1); j++)
            {
                if (codesize[j] == i)
                {
                    huffval[k] = j;
                    k++;
                }
            }
        }
    }

    private void generateSizeTable()
    {
        int k = 0, i, j;

        for (i = 1; i <= 16; i++)
        {
            for (j = 1; j <= bits[i]; j++)
            {
                huffsize[k] = i;
                k++;
            }
        }
        huffsize[k] = 0;
        lastk = k;
    }

    private void generateCodeTable()
    {
        int k = 0, code = 0, si;

        si = huffsize[0];
        do
        {
            do
            {
                huffcode[k] = code;
                code++;
                k++;
            } while (huffsize[k] == si);
            if (huffsize[k] == 0)
                break;
            do
            {
                code <<= 1;
                si++;
            } while (huffsize[k] != si);
        } while (true);
    }

    private void orderCodes()
    {
        int k;
        int i;

        for (k = 0; k < lastk; k++)
        {
            i = huffval[k];
            ehufco[i] = huffcode[k];
            ehufsi[i] = huffsize[k];
        }

    }

    // Find smallest value in the array ignoring the value at position "skip"

    private int findMin(int skip)
    {
        // try to find min

        int min = Integer.MAX_VALUE;
        int imin = -1;

        for (int i = 0; i < freq.length; i++)
        {

            if ((i != skip) && (freq[i] <= min))
            {
                if (freq[i] > 0)
                {
                    imin = i;
                    min = freq[i];
                }
            }

        }

        return imin;
    }

}
