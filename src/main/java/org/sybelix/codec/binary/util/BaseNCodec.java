package org.sybelix.codec.binary.util;

public abstract class BaseNCodec {
    protected byte[] buffer;//=null
    protected int pos;//=0
    private int readPos;//=0
    protected boolean eof;//=false
    protected int currentLinePos;//=0
    protected int modulus;//=0
    protected final byte pad = 61;// =
    private final int unencodedBlockSize;
    private final int encodedBlockSize;
    protected final int lineLength;
    private final int chunkSeparatorLength;

    protected BaseNCodec(int unencodedBlockSize, int encodedBlockSize, int lineLength, int chunkSeparatorLength) {
        this.unencodedBlockSize = unencodedBlockSize;
        this.encodedBlockSize = encodedBlockSize;
        if (lineLength > 0 && chunkSeparatorLength > 0) {
            // Rounded down to a whole number of encoded blocks, so a line never ends mid-block:
            // with a block of 4, 76 stays 76 and 75 becomes 72. Zero, meaning no line splitting,
            // unless both the line length and the separator length are positive.
            this.lineLength = lineLength / encodedBlockSize * encodedBlockSize;
        } else {
            this.lineLength = 0;
        }
        this.chunkSeparatorLength = chunkSeparatorLength;
    }

    private void growBuffer() {
        if (this.buffer == null) {
            this.buffer = new byte[this.getDefaultBufferSize()];
            this.pos = 0;
            this.readPos = 0;
        } else {
            // Doubling copies the whole old array to the same offsets, so pos and readPos stay
            // valid.
            byte[] b = new byte[this.buffer.length * 2];
            System.arraycopy(this.buffer, 0, b, 0, this.buffer.length);
            this.buffer = b;
        }

    }

    private void reset() {
        this.buffer = null;
        this.pos = 0;
        this.readPos = 0;
        this.currentLinePos = 0;
        this.modulus = 0;
        this.eof = false;
    }

    int available() {
        return this.buffer != null ? this.pos - this.readPos : 0;
    }

    protected void ensureCapacity(int minCapacity) {
        // Grows at most once per call: to the default size from null, otherwise by doubling.
        if (this.buffer == null || this.buffer.length < this.pos + minCapacity)
            this.growBuffer();
    }

    abstract void process(byte[] input, int offset, int length);

    protected abstract boolean isInAlphabet(byte value);

    public byte[] decode(byte[] pArray) {
        // Per-call state lives in fields, so each decode starts from a cleared buffer and
        // counters, and one instance handles one array at a time.
        this.reset();
        if (pArray != null) {
            // Empty input is returned as the same array, not a copy.
            if (pArray.length == 0) return pArray;
            this.process(pArray, 0, pArray.length);
            // A second pass with length -1 follows the data pass. Only after it is pos taken as
            // the full output size.
            this.process(pArray, 0, -1);
            byte[] result = new byte[this.pos - this.readPos];
            this.readResults(result, 0, result.length);
            return result;
        }
        return pArray;
    }

    protected int getDefaultBufferSize() {
        return 8192;//8k
    }

    int readResults(byte[] b, int bPos, int bAvail) {
        if (this.buffer != null) {
            int len = Math.min(this.available(), bAvail);
            System.arraycopy(this.buffer, this.readPos, b, bPos, len);
            this.readPos += len;
            // A fully read buffer is dropped. Later reads then give -1 if eof is set, else 0.
            if (this.readPos >= this.pos) this.buffer = null;
            return len;
        }
        return this.eof ? -1 : 0;
    }

    protected boolean containsAlphabetOrPad(byte[] arrayOctet) {
        if (arrayOctet == null) return false;
        byte[] octets = arrayOctet;
        int length = arrayOctet.length;

        for (int index = 0; index < length; ++index) {
            byte element = octets[index];
            // 61 is the pad byte '='.
            if (61 == element || this.isInAlphabet(element)) return true;
        }

        return false;
    }
}
