/*
 * Decodes a compressed video frame into planar YCbCr held in frameData, then converts it into
 * scaled RGB pixels, rotated when asked, and draws them through the MIDP Graphics API. applySize
 * fixes the source height (224 or 272 rows), the output size and the screen position, and
 * allocates frameData, frameBuffer and the two scale tables; decodeFrame and paintAt both call it
 * when those buffers are missing. decodeFrame parses one slice per 16-row macroblock row, decodes
 * and dequantizes each 8x8 block, runs a two-pass integer inverse transform, stores the pixels and
 * then sets isNewFrame. paintAt converts only when isNewFrame is set, merging source rows and
 * columns by the scale tables into frameBuffer, and draws once isImageReady is true. The static
 * work arrays coefficients and rowBuffer are shared by every instance.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Decodes a frame of 8x8 transform blocks into planar YCbCr in frameData (a luma plane 640 bytes
 * wide, then two chroma planes 320 bytes wide with half the rows). paintAt then turns it into
 * scaled RGB pixels, rotated when the rotated flag is set.
 */
public final class VideoDecoder extends Label {

    // Clamps (value + 512) into the 0..255 range.
    private static final short[] saturateBuf;
    /**
     * Color offsets for a chroma value i, each (i - 128) times a factor in units of 1/1024;
     * paintAt adds them to luma shifted left by 10 and shifts the sum right by 10. For example
     * CRValues[228] is 143600, which adds 140 to red after the shift.
     */
    private static final int[] CRValues;
    private static final int[] CBGValues;
    private static final int[] CRGValues;
    private static final int[] CBValues;
    /**
     * Dequantization factors indexed by raster position in the block, each the current scale times
     * intraQuantMatrix; decodeFrame rebuilds them only when the scale changes.
     */
    private static final short[] quantTables;
    /**
     * Working 8x8 block in raster order, reused for every block: it holds dequantized
     * coefficients, then the row-pass results, then pixel values 0..255. Being static, it is
     * shared by every instance.
     */
    private static final short[] coefficients;
    /**
     * One merged source row as 320 RGB triples (960 values), filled by paintAt and then reduced
     * into frameBuffer.
     */
    private static final short[] rowBuffer;
    /**
     * Base weights by raster position; decodeFrame multiplies each by the 4-bit scale from the
     * frame header to fill quantTables.
     */
    private static final byte[] intraQuantMatrix = {8, 16, 19, 22, 26, 27, 29, 34, 16, 16, 22, 24, 27, 29, 34, 37, 19, 22, 26, 27, 29,
            34, 34, 38, 22, 22, 26, 27, 29, 34, 37, 40, 22, 26, 27, 29, 32, 35, 40, 48, 26, 27, 29, 32, 35, 40, 48, 58,
            26, 27, 29, 34, 38, 46, 56, 69, 27, 29, 35, 38, 46, 56, 69, 83};
    // Variable-length code tables for AC coefficients, picked by the leading bits of the code.
    // Each entry is (code length << 16) | (level << 8) | run; run 64 ends the block, run 65 is an escape.
    private static final int[] acLookupA = {262656, 262402, 196865, 196865, 131136, 131136, 131136, 131136, 131328, 131328,
            131328, 131328};
    /**
     * decodeFrame picks among acLookupA to acLookupH by the size of the next 16 stream bits, so
     * each later table serves codes with more leading zeros. The index arithmetic there maps each
     * band exactly onto its table's length: for this table, values 1024 to 16383 shifted right by
     * 8, minus 4, give indexes 0 to 59 for its 60 entries.
     */
    private static final int[] acLookupB = {393281, 393281, 393281, 393281, 459266, 459266, 459017, 459017, 459776, 459776,
            459016, 459016, 393479, 393479, 393479, 393479, 393478, 393478, 393478, 393478, 393729, 393729, 393729,
            393729, 393477, 393477, 393477, 393477, 524557, 525824, 524556, 524555, 524803, 525057, 525568, 524554,
            328448, 328448, 328448, 328448, 328448, 328448, 328448, 328448, 327940, 327940, 327940, 327940, 327940,
            327940, 327940, 327940, 327939, 327939, 327939, 327939, 327939, 327939, 327939, 327939};
    private static final int[] acLookupC = {655632, 655877, 657152, 656130, 656385, 655631, 655630, 655876};
    private static final int[] acLookupD = {789248, 786952, 787204, 788992, 787458, 786951, 786709, 786708, 788736, 786707,
            786706, 787713, 787203, 788480, 786950, 786705};
    private static final int[] acLookupE = {852490, 852489, 852741, 852995, 853250, 853761, 853505, 855808, 855552, 855296,
            855040, 852250, 852249, 852248, 852247, 852246};
    private static final int[] acLookupF = {925440, 925184, 924928, 924672, 924416, 924160, 923904, 923648, 923392, 923136,
            922880, 922624, 922368, 922112, 921856, 921600};
    private static final int[] acLookupG = {993280, 993024, 992768, 992512, 992256, 992000, 991744, 991488, 991232, 986625,
            986369, 986113, 985857, 985601, 985345, 985089};
    private static final int[] acLookupH = {1053185, 1052929, 1052673, 1052417, 1049350, 1049104, 1049103, 1049102, 1049101,
            1049100, 1049099, 1048863, 1048862, 1048861, 1048860, 1048859};
    /**
     * Picks the coded-block-pattern bit of luma block b. Only the first four entries are read,
     * because chroma blocks 4 and 5 pass the test before bitMask is consulted.
     */
    private static final byte[] bitMask = {1, 2, 4, 8, 16, 32, 64};
    /**
     * Maps scan order to raster position, so the n-th decoded coefficient lands at
     * coefficients[zigzag[n]]; scan index 2, for example, goes to raster 8, the first entry of the
     * second row.
     */
    private static final byte[] zigzag = {
        0,   1,  8, 16,  9,  2,  3, 10,
        17, 24, 32, 25, 18, 11,  4,  5,
        12, 19, 26, 33, 40, 48, 41, 34,
        27, 20, 13,  6,  7, 14, 21, 28,
        35, 42, 49, 56, 57, 50, 43, 36,
        29, 22, 15, 23, 30, 37, 44, 51,
        58, 59, 52, 45, 38, 31, 39, 46,
        53, 60, 61, 54, 47, 55, 62, 63
    };
    /**
     * Top-left corners of luma blocks 0 to 3 inside the 16x16 macroblock: 0 top-left, 1 top-right,
     * 2 bottom-left, 3 bottom-right.
     */
    private static final byte[] blockRowOffsets = { 0, 0, 8, 8 };
    private static final byte[] blockColOffsets = { 0, 8, 0, 8 };
    /**
     * Set by the constructor and cleared by onDispose.
     */
    public static VideoDecoder current;
    /**
     * Scaled RGB image of localFrameWidth times localFrameHeight pixels, filled by paintAt; in
     * rotated mode the same array is laid out with the two sizes swapped.
     */
    private int[] frameBuffer;
    /**
     * Output size in source orientation (columns by rows). It is never larger than 320 by
     * sourceHeight, because applySize only shrinks it.
     */
    private int localFrameWidth;
    private int localFrameHeight;
    public boolean isImageReady;
    /**
     * Luma plane of sourceHeight rows by 640 bytes, then two chroma planes of sourceHeight / 2
     * rows by 320; written by decodeFrame and read by paintAt.
     */
    private byte[] frameData;
    /**
     * 224 or 272 once applySize has run; the initial 0 makes the first applySize call take its
     * resize branch.
     */
    private int sourceHeight;
    private int macroblockRows;
    /**
     * 640 * sourceHeight bytes of luma; chromaPlaneSize is a quarter of that, the size of one
     * chroma plane.
     */
    private int yPlaneSize;
    private int chromaPlaneSize;
    /**
     * Scale from which quantTables was last built. Its initial 0 matches the all-zero table, which
     * is what scale 0 would produce anyway.
     */
    private int lastQuantScale;
    /**
     * Set when frameData or the layout changes and cleared once paintAt has converted, so an
     * unchanged frame is redrawn from frameBuffer without being converted again.
     */
    private boolean isNewFrame;
    /**
     * Per output column (xScaleTable) or output row (yScaleTable), the number of source columns or
     * rows merged into it, minus one; paintAt handles the values 0 to 2.
     */
    private byte[] xScaleTable;
    private byte[] yScaleTable;
    /**
     * The orientation the current layout was built for; paintAt compares it with AppState.rotated
     * to decide whether to rebuild.
     */
    public boolean rotated;
    public int centeredY;

    static {
        // Index i stands for input i - 512, so inputs from -512 to 511 are accepted: input -40
        // (index 472) gives 0, 100 gives 100 and 300 gives 255.
        saturateBuf = new short[1024];
        for (int i = 0; i < 1024; i++) {
            saturateBuf[i] = i < 512 ? (short) 0 : i < 768 ? (short) (i - 512) : (short) 255;
        }
        CRValues = new int[256];
        CBGValues = new int[256];
        CRGValues = new int[256];
        CBValues = new int[256];
        quantTables = new short[64];
        coefficients = new short[64];
        rowBuffer = new short[960];
        for (int i = 0; i < 256; i++) {
            CRValues[i] = (i - 128) * 1436;
            CBGValues[i] = (i - 128) * 352;
            CRGValues[i] = (i - 128) * 731;
            CBValues[i] = (i - 128) * 1815;
        }
    }

    /**
     * Registers this instance as current and sizes it from the current AppState settings.
     */
    public VideoDecoder(Sprite rootSprite) {
        super(rootSprite);
        current = this;
        applySize(AppState.pal, AppState.rotated);
        // Cleared after applySize so that paintAt neither converts nor draws until the first
        // decodeFrame; applySize sets it again whenever it resizes.
        this.isNewFrame = false;
    }

    /**
     * Chooses the source height from pal and fits the 320-column source to the screen, rotated or
     * not, keeping its aspect ratio. It frees and reallocates only the buffers whose size changed,
     * then stores both settings back in AppState. It is synchronized like paintAt, so paintAt
     * cannot run while the layout is being rebuilt.
     */
    public final synchronized void applySize(boolean pal, boolean rotated) {
        // 272 source rows (17 macroblock rows) with pal, otherwise 224 (14).
        int n = pal ? 272 : 224;
        
        if (n != this.sourceHeight) {
            this.sourceHeight = n;
            this.macroblockRows = n >> 4;
            this.yPlaneSize = n * 640;
            this.chromaPlaneSize = this.yPlaneSize >> 2;
            // Dropping frameBuffer here also forces the layout branch below to run, since that
            // branch tests for a null frameBuffer.
            this.frameData = null;
            this.frameBuffer = null;
            this.isNewFrame = true;
        }
        
        if (rotated != this.rotated || this.frameBuffer == null) {
            int screenWidth = GameScreen.width;
            int screenHeight = GameScreen.height;
            // On portrait screens the height available for the frame is reduced by
            // GameScreen.softKeyMask.
            if (screenHeight > screenWidth) screenHeight -= GameScreen.softKeyMask;
            
            this.localFrameWidth = 320;
            this.localFrameHeight = n;
            
            // Rotated layout: the 320 source columns are fitted to the screen height and the
            // source rows to the screen width. For example, with screenHeight 300 and width 240,
            // 224 rows become 210 and columns become 300. width and height are then swapped for
            // drawing.
            if (rotated) {
                if (this.localFrameWidth > screenHeight) {
                    this.localFrameHeight = this.localFrameHeight * screenHeight / this.localFrameWidth;
                    this.localFrameWidth = screenHeight;
                }
                if (this.localFrameHeight > screenWidth) {
                    this.localFrameWidth = this.localFrameWidth * screenWidth / this.localFrameHeight;
                    this.localFrameHeight = screenWidth;
                }
                this.width = this.localFrameHeight;
                this.height = this.localFrameWidth;
            } else {
                // Unrotated fit: width first, then height, each keeping the aspect ratio. For
                // example, on a 240 by 320 screen with softKeyMask 20, 320 columns become 240 and
                // 224 rows become 224 * 240 / 320 = 168; 168 fits in 300, so the frame is 240 by
                // 168 at posY 66.
                if (this.localFrameWidth > screenWidth) {
                    this.localFrameHeight = this.localFrameHeight * screenWidth / this.localFrameWidth;
                    this.localFrameWidth = screenWidth;
                }
                if (this.localFrameHeight > screenHeight) {
                    this.localFrameWidth = this.localFrameWidth * screenHeight / this.localFrameHeight;
                    this.localFrameHeight = screenHeight;
                }
                this.width = this.localFrameWidth;
                this.height = this.localFrameHeight;
            }
            
            // The scale tables depend on the new size, so they are rebuilt below together with
            // frameBuffer.
            this.frameBuffer = null;
            this.xScaleTable = null;
            this.yScaleTable = null;
            // posX and posY, inherited from Label, center the drawn size, swapped in rotated mode,
            // on the screen.
            this.posX = (screenWidth - this.width) / 2;
            this.posY = (screenHeight - this.height) / 2;
            this.centeredY = this.posY;
            this.rotated = rotated;
            
            // centeredY keeps the centered position even while the open panel pins the frame to the
            // top.
            if (!rotated && LiveView.instance.panelOpen) {
                this.posY = 0;
            }
            
            this.isNewFrame = true;
        }
        
        // Called after the old buffers have been released and before the new ones are allocated.
        GameScreen.collectGarbage();
        
        if (this.frameData == null) {
            // 1.5 times the luma size, since each chroma plane takes a quarter. Luma starts at 0
            // and both chroma planes at unsigned 129, one step above the 128 that the color tables
            // treat as no offset, so an undecoded frame paints close to black.
            this.frameData = new byte[this.yPlaneSize + this.yPlaneSize / 2];
            int cbStartIdx = this.yPlaneSize + this.yPlaneSize / 4;
            int crStartIdx = this.yPlaneSize + this.yPlaneSize / 2;
            for (int j = this.yPlaneSize; j < cbStartIdx; j++) this.frameData[j] = -127;
            for (int k = cbStartIdx; k < crStartIdx; k++) this.frameData[k] = -127;
        }
        
        if (this.frameBuffer == null) {
            this.frameBuffer = new int[this.localFrameWidth * this.localFrameHeight];
            // Nothing is drawn until paintAt has filled the new buffer.
            this.isImageReady = false;
        }
        
        // Number of extra source columns merged into each output column
        if (this.xScaleTable == null) {
            // Spreads 320 source columns over localFrameWidth outputs with an accumulator that
            // starts at half the output width. For 240 outputs the counts run 1, 2, 1 and repeat,
            // so after the final decrement the table reads 0, 1, 0, 0, 1, 0 and every 3 outputs
            // consume 4 sources. At the full width of 320 every entry ends as 0.
            this.xScaleTable = new byte[this.localFrameWidth];
            int idx = 0;
            int acc = this.localFrameWidth / 2;
            for (int j = 0; j < 320; j++) {
                this.xScaleTable[idx]++;
                acc += this.localFrameWidth;
                if (acc > 320) {
                    acc -= 320;
                    idx++;
                }
            }
            for (int k = 0; k < this.localFrameWidth; k++) this.xScaleTable[k]--;
        }
        
        // Number of extra source rows merged into each output row
        if (this.yScaleTable == null) {
            // The same spreading for rows, over the n source rows.
            this.yScaleTable = new byte[this.localFrameHeight];
            int idx = 0;
            int acc = this.localFrameHeight / 2;
            for (int j = 0; j < n; j++) {
                this.yScaleTable[idx]++;
                acc += this.localFrameHeight;
                if (acc > n) {
                    acc -= n;
                    idx++;
                }
            }
            for (int k = 0; k < this.localFrameHeight; k++) this.yScaleTable[k]--;
        }
        
        // Written last so AppState holds the layout that was applied; decodeFrame reads
        // AppState.pal for its slice count.
        AppState.pal = pal;
        AppState.rotated = rotated;
    }

    /**
     * Decodes one frame from data[0..dataLen): a 3-byte header whose first byte holds the intra
     * flag (bit 7) and the quantizer scale (bits 3 to 6), then slices of macroblocks. Blocks that
     * are not coded keep their previous contents in frameData, so a non-intra frame updates only
     * what it carries. Each early return leaves the blocks already written in frameData but skips
     * setting isNewFrame.
     */
    final void decodeFrame(byte[] data, int dataLen) {
        if (this.frameData == null) {
            applySize(AppState.pal, AppState.rotated);
            // If frameData is still missing, the frame is dropped and NetworkClient.lastError is
            // set to 2.
            if (this.frameData == null) {
                NetworkClient.instance.lastError = 2;
                return;
            }
        }
        
        int idx = 0;
        int header = data[idx] & 255;
        // Example: header byte 0xA8 gives q = 5, and because bit 7 is set the frame is intra.
        int q = (header & 0x78) >>> 3;
        // Rebuild the quantizer table only when the scale changes
        if (q != this.lastQuantScale) {
            this.lastQuantScale = q;
            for (int i = 0; i < 64; i++) quantTables[i] = (short)(q * intraQuantMatrix[i]);
        }
        
        boolean intraFrame = (header & 128) == 128;
        // Only the first header byte is used; the next two are skipped.
        idx += 3;
        
        // At most one slice per macroblock row: 14 for 224 rows, 17 for 272.
        int limit = 14;
        if (AppState.pal) limit = 17;
        int availBits;
        // Unused bytes still held in the bit buffer are given back after each slice
        for (; limit > 0 && idx < dataLen; idx -= availBits >> 3, limit--) {
            // A slice opens with the 3-byte value 0x000001; anything else ends decoding.
            int startCode = readWord(data, idx) >>> 8;
            idx += 3;
            if (startCode != 1) return;
            
            byte codedBlocks = 0;
            int bits = readWord(data, idx);
            idx += 4;
            
            availBits = 32;
            // The top 5 bits give the macroblock row, 0 to 31, so slices can name rows in any
            // order; a row beyond the frame ends decoding.
            int mbRow = bits >>> 27;
            if (mbRow >= this.macroblockRows) return;
            availBits -= 5;
            bits <<= 5;
            
            for (int mbCol = 0; mbCol < 40; mbCol++) {
                if (!intraFrame) {
                    // Refill: OR the next word in below the valid bits and count only the whole
                    // bytes consumed. With 5 bits left, 3 bytes are counted and availBits becomes
                    // 29; the 3 low bits already in place belong to the byte the next refill reads
                    // again at the same position, so OR-ing cannot disturb them. Each refill
                    // leaves at least 25 valid bits.
                    if (availBits < 10) {
                        bits |= readWord(data, idx) >>> availBits;
                        int da = 32 - availBits >> 3;
                        idx += da;
                        availBits += da << 3;
                    }
                    // Non-intra macroblocks start with a 6-bit column increment. Increment 0 ends
                    // the slice; otherwise increment k skips k - 1 columns, which keep their
                    // previous pixels. Example: at column 0, increment 3 decodes column 2.
                    int mbAddrInc = bits >>> 26;
                    if (mbAddrInc == 0) break;
                    availBits -= 6;
                    bits <<= 6;
                    mbCol += mbAddrInc - 1;
                    if (mbCol >= 40) break;
                    // Coded block pattern of the four luma blocks
                    codedBlocks = (byte)(bits >>> 28);
                    // Pattern 0101, for example, codes luma blocks 0 and 2, because block b tests
                    // the bit of value 1 << b.
                    availBits -= 4;
                    bits <<= 4;
                }
                
                for (int b = 0; b < 6; b++) {
                    // Intra frames code all six blocks. Other frames always code both chroma
                    // blocks, and only the luma blocks whose bit is set in codedBlocks. Uncoded
                    // blocks are left untouched.
                    if (intraFrame || b >= 4 || (codedBlocks & bitMask[b]) != 0) {
                        // Only entries 1 to 63 are cleared, because the DC value below always
                        // overwrites entry 0.
                        for (int i = 63; i > 0; i--) coefficients[i] = 0;
                        
                        if (availBits < 8) {
                            bits |= readWord(data, idx) >>> availBits;
                            int da = 32 - availBits >> 3;
                            idx += da;
                            availBits += da << 3;
                        }
                        
                        // DC is an absolute 8-bit value, scaled by 8 here and divided back by the
                        // transform: a DC-only block with DC byte 128 becomes 1024, then 8192
                        // after the row pass, then (8192 + 32) >> 6 = 128 in every pixel.
                        int dcVal = bits >>> 24;
                        coefficients[0] = (short)(dcVal << 3);
                        availBits -= 8;
                        bits <<= 8;
                        
                        int coeffIdx = 1;
                        while (true) {
                            // 16 bits cover the longest code looked up below.
                            if (availBits < 16) {
                                bits |= readWord(data, idx) >>> availBits;
                                int da = 32 - availBits >> 3;
                                idx += da;
                                availBits += da << 3;
                            }
                            
                            // Peeks 16 bits; the band the value falls in picks the table, and
                            // smaller values mean more leading zeros and a longer code.
                            int huff = bits >>> 16;
                            int read;
                            if (huff >= 16384) {
                                read = acLookupA[(huff >> 12) - 4];
                            } else if (huff >= 1024) {
                                read = acLookupB[(huff >> 8) - 4];
                            } else if (huff >= 512) {
                                read = acLookupC[(huff >> 6) - 8];
                            } else if (huff >= 256) {
                                read = acLookupD[(huff >> 4) - 16];
                            } else if (huff >= 128) {
                                read = acLookupE[(huff >> 3) - 16];
                            } else if (huff >= 64) {
                                read = acLookupF[(huff >> 2) - 16];
                            } else if (huff >= 32) {
                                read = acLookupG[(huff >> 1) - 16];
                            } else {
                                // Values below 16 match no table entry, so decoding stops here.
                                if (huff < 16) return;
                                read = acLookupH[huff - 16];
                            }
                            
                            // Consumes the code length, then takes the run and level from the same
                            // entry.
                            int len = read >> 16;
                            availBits -= len;
                            bits <<= len;
                            int run = read & 255;
                            // Run 64 ends the block, and the remaining coefficients stay zero.
                            if (run == 64) break;
                            
                            // 22 bits cover the longest escape: a 6-bit run plus two 8-bit level
                            // bytes.
                            if (availBits < 22) {
                                bits |= readWord(data, idx) >>> availBits;
                                int da = 32 - availBits >> 3;
                                idx += da;
                                availBits += da << 3;
                            }
                            
                            int vVal;
                            int neg;
                            
                            if (run == 65) {
                                // Escape: 6-bit run followed by an explicit level
                                coeffIdx += bits >>> 26;
                                availBits -= 6;
                                bits <<= 6;
                                vVal = bits >>> 24;
                                availBits -= 8;
                                bits <<= 8;
                                neg = 0;
                                // A level byte of 0 means the next byte is the positive level.
                                // Above 128 the byte is a negative level in two's complement with
                                // magnitude 256 - byte, so 254 gives -2; exactly 128 means the
                                // next byte b supplies the magnitude as (-b) & 255.
                                if (vVal == 0) {
                                    vVal = bits >>> 24;
                                    availBits -= 8;
                                    bits <<= 8;
                                } else if (vVal >= 128) {
                                    if (vVal == 128) {
                                        vVal = bits >>> 24;
                                        availBits -= 8;
                                        bits <<= 8;
                                    }
                                    vVal = -vVal & 255;
                                    neg = 1;
                                }
                            } else {
                                // Regular codes: the run skips that many zero coefficients, then
                                // the next bit is the sign, 1 for negative.
                                coeffIdx += run;
                                vVal = read >> 8 & 255;
                                neg = bits < 0 ? 1 : 0;
                                availBits--;
                                bits <<= 1;
                            }
                            
                            // A run that carries the scan position past 63 ends decoding of the
                            // frame.
                            if (coeffIdx >= 64) return;
                            
                            int pos = zigzag[coeffIdx];
                            // Dequantize: level times the table factor, divided by 4, then clamped
                            // to -2048..2047. Example: scale 4 at scan index 1 (raster 1, weight
                            // 16) gives factor 64, and level 3 becomes 3 * 64 >> 2 = 48.
                            int level = vVal * quantTables[pos] >> 2;
                            coefficients[pos] = (short)(neg != 0 ? (level > 2048 ? -2048 : -level) : level > 2047 ? 2047 : level);
                            coeffIdx++;
                        }
                        
                        // Row pass of the integer IDCT
                        for (int i = 0; i < 8; i++) {
                            int row = i << 3;
                            int h4 = coefficients[row + 4];
                            int h6 = coefficients[row + 6];
                            int h2 = coefficients[row + 2];
                            int h1 = coefficients[row + 1];
                            int h7 = coefficients[row + 7];
                            int h5 = coefficients[row + 5];
                            int h3 = coefficients[row + 3];
                            
                            // Rows holding only a DC term skip the multiplies; << 3 matches the
                            // full path, which scales DC by 2048 and then shifts right by 8.
                            if ((h4 | h6 | h2 | h1 | h7 | h5 | h3) == 0) {
                                short dc = (short)(coefficients[row] << 3);
                                coefficients[row + 7] = dc;
                                coefficients[row + 6] = dc;
                                coefficients[row + 5] = dc;
                                coefficients[row + 4] = dc;
                                coefficients[row + 3] = dc;
                                coefficients[row + 2] = dc;
                                coefficients[row + 1] = dc;
                                coefficients[row] = dc;
                            } else {
                                // Adding 128 rounds the final >> 8.
                                int base = (coefficients[row] << 11) + 128;
                                int m17 = 565 * (h1 + h7);
                                int odd1 = m17 + h1 * 2276;
                                int odd7 = m17 - h7 * 3406;
                                int m53 = 2408 * (h5 + h3);
                                int odd5 = m53 - h5 * 799;
                                int odd3 = m53 - h3 * 4017;
                                int even4 = h4 << 11;
                                int evenA = base + even4;
                                int evenB = base - even4;
                                int m26 = 1108 * (h2 + h6);
                                int even6 = m26 - h6 * 3784;
                                int even2 = m26 + h2 * 1568;
                                int sum15 = odd1 + odd5;
                                int diff15 = odd1 - odd5;
                                int sum73 = odd7 + odd3;
                                int diff73 = odd7 - odd3;
                                int e0 = evenA + even2;
                                int e3 = evenA - even2;
                                int e1 = evenB + even6;
                                int e2 = evenB - even6;
                                int r1 = 181 * (diff15 + diff73) + 128 >> 8;
                                int r2 = 181 * (diff15 - diff73) + 128 >> 8;
                                coefficients[row] = (short)(e0 + sum15 >> 8);
                                coefficients[row + 1] = (short)(e1 + r1 >> 8);
                                coefficients[row + 2] = (short)(e2 + r2 >> 8);
                                coefficients[row + 3] = (short)(e3 + sum73 >> 8);
                                coefficients[row + 4] = (short)(e3 - sum73 >> 8);
                                coefficients[row + 5] = (short)(e2 - r2 >> 8);
                                coefficients[row + 6] = (short)(e1 - r1 >> 8);
                                coefficients[row + 7] = (short)(e0 - sum15 >> 8);
                            }
                        }
                        
                        // Column pass of the integer IDCT, clamped to 0..255
                        for (int col = 0; col < 8; col++) {
                            int h4 = coefficients[col + 32];
                            int h6 = coefficients[col + 48];
                            int h2 = coefficients[col + 16];
                            int h1 = coefficients[col + 8];
                            int h7 = coefficients[col + 56];
                            int h5 = coefficients[col + 40];
                            int h3 = coefficients[col + 24];
                            
                            // Columns holding only a first-row value: (v + 32) >> 6 divides by 64
                            // with rounding, matching the full path's << 8 followed by >> 14, and
                            // saturateBuf then clamps to 0..255.
                            if ((h4 | h6 | h2 | h1 | h7 | h5 | h3) == 0) {
                                short dc = saturateBuf[(coefficients[col] + 32 >> 6) + 512];
                                coefficients[col + 56] = dc;
                                coefficients[col + 48] = dc;
                                coefficients[col + 40] = dc;
                                coefficients[col + 32] = dc;
                                coefficients[col + 24] = dc;
                                coefficients[col + 16] = dc;
                                coefficients[col + 8] = dc;
                                coefficients[col] = dc;
                            } else {
                                // 8192 rounds the final >> 14, and the + 4 added to each product
                                // rounds its >> 3.
                                int base = (coefficients[col] << 8) + 8192;
                                int m17 = 565 * (h1 + h7) + 4;
                                int odd1 = m17 + h1 * 2276 >> 3;
                                int odd7 = m17 - h7 * 3406 >> 3;
                                int m53 = 2408 * (h5 + h3) + 4;
                                int odd5 = m53 - h5 * 799 >> 3;
                                int odd3 = m53 - h3 * 4017 >> 3;
                                int even4 = h4 << 8;
                                int evenA = base + even4;
                                int evenB = base - even4;
                                int m26 = 1108 * (h2 + h6) + 4;
                                int even6 = m26 - h6 * 3784 >> 3;
                                int even2 = m26 + h2 * 1568 >> 3;
                                int sum15 = odd1 + odd5;
                                int diff15 = odd1 - odd5;
                                int sum73 = odd7 + odd3;
                                int diff73 = odd7 - odd3;
                                int e0 = evenA + even2;
                                int e3 = evenA - even2;
                                int e1 = evenB + even6;
                                int e2 = evenB - even6;
                                int r1 = 181 * (diff15 + diff73) + 128 >> 8;
                                int r2 = 181 * (diff15 - diff73) + 128 >> 8;
                                coefficients[col] = saturateBuf[(e0 + sum15 >> 14) + 512];
                                coefficients[col + 8] = saturateBuf[(e1 + r1 >> 14) + 512];
                                coefficients[col + 16] = saturateBuf[(e2 + r2 >> 14) + 512];
                                coefficients[col + 24] = saturateBuf[(e3 + sum73 >> 14) + 512];
                                coefficients[col + 32] = saturateBuf[(e3 - sum73 >> 14) + 512];
                                coefficients[col + 40] = saturateBuf[(e2 - r2 >> 14) + 512];
                                coefficients[col + 48] = saturateBuf[(e1 - r1 >> 14) + 512];
                                coefficients[col + 56] = saturateBuf[(e0 - sum15 >> 14) + 512];
                            }
                        }
                        
                        // Blocks 0-3 go to the luma plane, 4 and 5 to the two chroma planes
                        int stride;
                        int dst;
                        if (b < 4) {
                            stride = 640;
                            // Example: macroblock row 1, column 2, block 3 starts at 640 * (16 +
                            // 8) + 32 + 8 = 15400.
                            dst = 640 * ((mbRow << 4) + blockRowOffsets[b]) + (mbCol << 4) + blockColOffsets[b];
                        } else {
                            stride = 320;
                            // Each chroma plane has one 8x8 block per macroblock at half
                            // resolution. The second chroma plane starts chromaPlaneSize bytes
                            // after the first.
                            dst = this.yPlaneSize + 320 * (mbRow << 3) + (mbCol << 3);
                            // For macroblock row 1, column 2, block 4 starts at yPlaneSize + 320 *
                            // 8 + 16 = yPlaneSize + 2576, and block 5 starts chromaPlaneSize bytes
                            // further on.
                            if (b > 4) {
                                dst += this.chromaPlaneSize;
                            }
                        }
                        
                        int src = 0;
                        for (int line = 8; line > 0; line--) {
                            // Pixels are already 0..255, so the byte cast keeps their bit
                            // patterns, which paintAt reads back with & 255.
                            this.frameData[dst] = (byte)coefficients[src];
                            this.frameData[dst + 1] = (byte)coefficients[src + 1];
                            this.frameData[dst + 2] = (byte)coefficients[src + 2];
                            this.frameData[dst + 3] = (byte)coefficients[src + 3];
                            this.frameData[dst + 4] = (byte)coefficients[src + 4];
                            this.frameData[dst + 5] = (byte)coefficients[src + 5];
                            this.frameData[dst + 6] = (byte)coefficients[src + 6];
                            this.frameData[dst + 7] = (byte)coefficients[src + 7];
                            dst += stride;
                            src += 8;
                        }
                    }
                }
            }
        }
        
        // Reached only when no early return occurred; paintAt then converts the updated planes.
        this.isNewFrame = true;
    }
    
    // Reads four big-endian bytes, treating bytes beyond the buffer as zero.
    private static int readWord(byte[] data, int idx) {
        if (idx >= 0 && idx + 4 <= data.length) {
            return (data[idx] & 255) << 24 | (data[idx + 1] & 255) << 16 | (data[idx + 2] & 255) << 8 | (data[idx + 3] & 255);
        }
        // The slow path shifts each byte in and leaves zero for any position outside data, so a
        // read near the end of the array does not throw.
        int v = 0;
        for (int i = 0; i < 4; i++) {
            v <<= 8;
            int p = idx + i;
            if (p >= 0 && p < data.length) v |= data[p] & 255;
        }
        return v;
    }

    /**
     * Frees the large buffers. paintAt and decodeFrame rebuild them through applySize if this
     * instance is used again, since both test for missing buffers.
     */
    public final void onDispose() {
        this.frameData = null;
        this.frameBuffer = null;
        this.xScaleTable = null;
        this.yScaleTable = null;
        current = null;
    }

    /**
     * Converts frameData to RGB when isNewFrame is set, then draws frameBuffer at (px, py). Source
     * rows are merged into rowBuffer as yScaleTable directs, with each pair of luma bytes averaged
     * to give 320 columns; columns are then merged into frameBuffer as xScaleTable directs, either
     * straight or rotated.
     */
    public final synchronized void paintAt(Graphics g, int px, int py) {
        // A changed rotation setting, or buffers freed by onDispose, forces a new layout. The fresh
        // position replaces the one passed in.
        if (AppState.rotated != this.rotated || this.frameBuffer == null || this.xScaleTable == null || this.yScaleTable == null) {
            applySize(AppState.pal, AppState.rotated);
            px = this.posX;
            py = this.posY;
        }
        
        // Convert the YCbCr planes to RGB, merging source rows and columns to fit the scaled size
        if (this.isNewFrame) {
            int idx = 0;
            // cbRow counts the source rows consumed, and cbOffset and crOffset always point at
            // chroma row cbRow >> 1, the row shared by source rows 2k and 2k + 1; each case below
            // keeps that true.
            int cbRow = 0;
            int yOffset = 0;
            int cbOffset = this.yPlaneSize;
            int crOffset = this.yPlaneSize + this.chromaPlaneSize;
            int rowIdx = 0;
            // Rotated output fills columns from right to left, so the first source row ends up at
            // the right edge.
            if (this.rotated) rowIdx = this.localFrameHeight - 1;
            
            for (int r = 0; r < this.localFrameHeight; r++) {
                switch (this.yScaleTable[r]) {
                    case 0:
                        // One source row: each of the 320 steps averages two luma bytes and pairs
                        // them with one chroma sample, so chroma has full horizontal resolution
                        // against the averaged luma.
                        for (int c = 0; c < 960; c += 3) {
                            int cb = this.frameData[cbOffset++] & 255;
                            int cr = this.frameData[crOffset++] & 255;
                            int gDelta = CBGValues[cb] + CRGValues[cr];
                            int rDelta = CRValues[cr];
                            int bDelta = CBValues[cb];
                            int y1 = this.frameData[yOffset++] & 255;
                            int y2 = this.frameData[yOffset++] & 255;
                            y1 = (y1 + y2 >> 1) << 10;
                            // Red adds the Cr offset, green subtracts both green offsets and blue
                            // adds the Cb offset, each clamped by saturateBuf. Example: luma 100,
                            // Cb 128 and Cr 228 give red (102400 + 143600) >> 10 = 240, green
                            // (102400 - 73100) >> 10 = 28 and blue 100.
                            rowBuffer[c] = saturateBuf[(y1 + rDelta >> 10) + 512];
                            rowBuffer[c + 1] = saturateBuf[(y1 - gDelta >> 10) + 512];
                            rowBuffer[c + 2] = saturateBuf[(y1 + bDelta >> 10) + 512];
                        }
                        // Example: after source row 0 cbRow is 1, so the chroma row just read is
                        // rewound for source row 1; after row 1 cbRow is 2 and the offset stays
                        // advanced.
                        cbRow++;
                        if ((cbRow & 1) == 1) {
                            cbOffset -= 320;
                            crOffset -= 320;
                        }
                        break;
                        
                    case 1:
                    {
                        int nextYOffset = yOffset + 640;
                        // With even cbRow both source rows share one chroma row. With odd cbRow
                        // the first uses the current chroma row and the second uses the next one,
                        // which is where cbOffset stands by the end of the loop.
                        if ((cbRow & 1) == 0) {
                            for (int c = 0; c < 960; c += 3) {
                                int cb = this.frameData[cbOffset++] & 255;
                                int cr = this.frameData[crOffset++] & 255;
                                int gDelta = CBGValues[cb] + CRGValues[cr];
                                int rDelta = CRValues[cr];
                                int bDelta = CBValues[cb];
                                int y1 = this.frameData[yOffset++] & 255;
                                int y2 = this.frameData[yOffset++] & 255;
                                y1 = (y1 + y2 >> 1) << 10;
                                int y3 = this.frameData[nextYOffset++] & 255;
                                int y4 = this.frameData[nextYOffset++] & 255;
                                y3 = (y3 + y4 >> 1) << 10;
                                rowBuffer[c] = (short)(saturateBuf[(y1 + rDelta >> 10) + 512] + saturateBuf[(y3 + rDelta >> 10) + 512] >> 1);
                                rowBuffer[c + 1] = (short)(saturateBuf[(y1 - gDelta >> 10) + 512] + saturateBuf[(y3 - gDelta >> 10) + 512] >> 1);
                                rowBuffer[c + 2] = (short)(saturateBuf[(y1 + bDelta >> 10) + 512] + saturateBuf[(y3 + bDelta >> 10) + 512] >> 1);
                            }
                        } else {
                            int cbOffset2 = cbOffset + 320;
                            int crOffset2 = crOffset + 320;
                            for (int c = 0; c < 960; c += 3) {
                                int cb1 = this.frameData[cbOffset++] & 255;
                                int cr1 = this.frameData[crOffset++] & 255;
                                int gDelta1 = CBGValues[cb1] + CRGValues[cr1];
                                int rDelta1 = CRValues[cr1];
                                int bDelta1 = CBValues[cb1];
                                int cb2 = this.frameData[cbOffset2++] & 255;
                                int cr2 = this.frameData[crOffset2++] & 255;
                                int gDelta2 = CBGValues[cb2] + CRGValues[cr2];
                                int rDelta2 = CRValues[cr2];
                                int bDelta2 = CBValues[cb2];
                                int y1 = this.frameData[yOffset++] & 255;
                                int y2 = this.frameData[yOffset++] & 255;
                                y1 = (y1 + y2 >> 1) << 10;
                                int y3 = this.frameData[nextYOffset++] & 255;
                                int y4 = this.frameData[nextYOffset++] & 255;
                                y3 = (y3 + y4 >> 1) << 10;
                                rowBuffer[c] = (short)(saturateBuf[(y1 + rDelta1 >> 10) + 512] + saturateBuf[(y3 + rDelta2 >> 10) + 512] >> 1);
                                rowBuffer[c + 1] = (short)(saturateBuf[(y1 - gDelta1 >> 10) + 512] + saturateBuf[(y3 - gDelta2 >> 10) + 512] >> 1);
                                rowBuffer[c + 2] = (short)(saturateBuf[(y1 + bDelta1 >> 10) + 512] + saturateBuf[(y3 + bDelta2 >> 10) + 512] >> 1);
                            }
                        }
                        // Adding 2 keeps cbRow's parity, and in either branch cbOffset has moved
                        // exactly one chroma row.
                        cbRow += 2;
                        yOffset = nextYOffset;
                    } break;
                        
                    case 2:
                    {
                        // Three source rows: with even cbRow the first two share the current
                        // chroma row and the third uses the next; with odd cbRow the first uses
                        // the current row and the last two use the next.
                        int nextYOffset = yOffset + 640;
                        int thirdYOffset = nextYOffset + 640;
                        int cbOffset2 = cbOffset + 320;
                        int crOffset2 = crOffset + 320;
                        if ((cbRow & 1) == 0) {
                            for (int c = 0; c < 960; c += 3) {
                                int cb1 = this.frameData[cbOffset++] & 255;
                                int cr1 = this.frameData[crOffset++] & 255;
                                int gDelta1 = CBGValues[cb1] + CRGValues[cr1];
                                int rDelta1 = CRValues[cr1];
                                int bDelta1 = CBValues[cb1];
                                int cb2 = this.frameData[cbOffset2++] & 255;
                                int cr2 = this.frameData[crOffset2++] & 255;
                                int gDelta2 = CBGValues[cb2] + CRGValues[cr2];
                                int rDelta2 = CRValues[cr2];
                                int bDelta2 = CBValues[cb2];
                                int y1 = this.frameData[yOffset++] & 255;
                                int y2 = this.frameData[yOffset++] & 255;
                                y1 = (y1 + y2 >> 1) << 10;
                                int y3 = this.frameData[nextYOffset++] & 255;
                                int y4 = this.frameData[nextYOffset++] & 255;
                                y3 = (y3 + y4 >> 1) << 10;
                                int y5 = this.frameData[thirdYOffset++] & 255;
                                int y6 = this.frameData[thirdYOffset++] & 255;
                                y5 = (y5 + y6 >> 1) << 10;
                                rowBuffer[c] = (short)((saturateBuf[(y1 + rDelta1 >> 10) + 512] + saturateBuf[(y3 + rDelta1 >> 10) + 512] + saturateBuf[(y5 + rDelta2 >> 10) + 512]) / 3);
                                rowBuffer[c + 1] = (short)((saturateBuf[(y1 - gDelta1 >> 10) + 512] + saturateBuf[(y3 - gDelta1 >> 10) + 512] + saturateBuf[(y5 - gDelta2 >> 10) + 512]) / 3);
                                rowBuffer[c + 2] = (short)((saturateBuf[(y1 + bDelta1 >> 10) + 512] + saturateBuf[(y3 + bDelta1 >> 10) + 512] + saturateBuf[(y5 + bDelta2 >> 10) + 512]) / 3);
                            }
                        } else {
                            for (int c = 0; c < 960; c += 3) {
                                int cb1 = this.frameData[cbOffset++] & 255;
                                int cr1 = this.frameData[crOffset++] & 255;
                                int gDelta1 = CBGValues[cb1] + CRGValues[cr1];
                                int rDelta1 = CRValues[cr1];
                                int bDelta1 = CBValues[cb1];
                                int cb2 = this.frameData[cbOffset2++] & 255;
                                int cr2 = this.frameData[crOffset2++] & 255;
                                int gDelta2 = CBGValues[cb2] + CRGValues[cr2];
                                int rDelta2 = CRValues[cr2];
                                int bDelta2 = CBValues[cb2];
                                int y1 = this.frameData[yOffset++] & 255;
                                int y2 = this.frameData[yOffset++] & 255;
                                y1 = (y1 + y2 >> 1) << 10;
                                int y3 = this.frameData[nextYOffset++] & 255;
                                int y4 = this.frameData[nextYOffset++] & 255;
                                y3 = (y3 + y4 >> 1) << 10;
                                int y5 = this.frameData[thirdYOffset++] & 255;
                                int y6 = this.frameData[thirdYOffset++] & 255;
                                y5 = (y5 + y6 >> 1) << 10;
                                rowBuffer[c] = (short)((saturateBuf[(y1 + rDelta1 >> 10) + 512] + saturateBuf[(y3 + rDelta2 >> 10) + 512] + saturateBuf[(y5 + rDelta2 >> 10) + 512]) / 3);
                                rowBuffer[c + 1] = (short)((saturateBuf[(y1 - gDelta1 >> 10) + 512] + saturateBuf[(y3 - gDelta2 >> 10) + 512] + saturateBuf[(y5 - gDelta2 >> 10) + 512]) / 3);
                                rowBuffer[c + 2] = (short)((saturateBuf[(y1 + bDelta1 >> 10) + 512] + saturateBuf[(y3 + bDelta2 >> 10) + 512] + saturateBuf[(y5 + bDelta2 >> 10) + 512]) / 3);
                            }
                            // The odd case spans chroma rows k and k + 1, and the next source row
                            // needs k + 2, where cbOffset2 now stands. In the even case cbOffset
                            // already stands at k + 1, which the next (odd) source row needs.
                            cbOffset = cbOffset2;
                            crOffset = crOffset2;
                        }
                        cbRow += 3;
                        yOffset = thirdYOffset;
                    } break;
                }
                
                // Rotated output: each source row becomes a column, filled right to left
                if (this.rotated) {
                    int idx2 = rowIdx--;
                    int c = 0;
                    // Output pixel bufIdx of this row lands in row bufIdx of a rotated image
                    // localFrameHeight pixels wide; with localFrameHeight 210, the first source
                    // row's pixels go to indexes 209, 419, 629 and so on.
                    for (int bufIdx = 0; bufIdx < this.localFrameWidth; bufIdx++) {
                        switch (this.xScaleTable[bufIdx]) {
                            case 0:
                                // Packed as 0xRRGGBB. The alpha byte stays 0, which drawRGB
                                // ignores because processAlpha is false.
                                this.frameBuffer[idx2] = rowBuffer[c] << 16 | rowBuffer[c + 1] << 8 | rowBuffer[c + 2];
                                c += 3;
                                break;
                            case 1:
                                // Averages two or three neighbouring RGB triples per channel,
                                // rounding down.
                                this.frameBuffer[idx2] = (rowBuffer[c] + rowBuffer[c + 3] >> 1) << 16 | (rowBuffer[c + 1] + rowBuffer[c + 4] >> 1) << 8 | (rowBuffer[c + 2] + rowBuffer[c + 5] >> 1);
                                c += 6;
                                break;
                            case 2:
                                this.frameBuffer[idx2] = ((rowBuffer[c] + rowBuffer[c + 3] + rowBuffer[c + 6]) / 3) << 16 | ((rowBuffer[c + 1] + rowBuffer[c + 4] + rowBuffer[c + 7]) / 3) << 8 | ((rowBuffer[c + 2] + rowBuffer[c + 5] + rowBuffer[c + 8]) / 3);
                                c += 9;
                                break;
                        }
                        idx2 += this.localFrameHeight;
                    }
                } else {
                    int c = 0;
                    for (int bufIdx = 0; bufIdx < this.localFrameWidth; bufIdx++) {
                        switch (this.xScaleTable[bufIdx]) {
                            case 0:
                                this.frameBuffer[idx++] = rowBuffer[c] << 16 | rowBuffer[c + 1] << 8 | rowBuffer[c + 2];
                                c += 3;
                                break;
                            case 1:
                                this.frameBuffer[idx++] = (rowBuffer[c] + rowBuffer[c + 3] >> 1) << 16 | (rowBuffer[c + 1] + rowBuffer[c + 4] >> 1) << 8 | (rowBuffer[c + 2] + rowBuffer[c + 5] >> 1);
                                c += 6;
                                break;
                            case 2:
                                this.frameBuffer[idx++] = ((rowBuffer[c] + rowBuffer[c + 3] + rowBuffer[c + 6]) / 3) << 16 | ((rowBuffer[c + 1] + rowBuffer[c + 4] + rowBuffer[c + 7]) / 3) << 8 | ((rowBuffer[c + 2] + rowBuffer[c + 5] + rowBuffer[c + 8]) / 3);
                                c += 9;
                                break;
                        }
                    }
                }
            }
            
            // Only now may frameBuffer be drawn, so a freshly allocated buffer is not shown before
            // it has been converted.
            this.isImageReady = true;
            this.isNewFrame = false;
        }
        
        if (this.isImageReady) {
            // The scan length equals the drawn width, which in rotated mode is localFrameHeight,
            // matching the layout written above; with processAlpha false, drawRGB treats every
            // pixel as opaque.
            g.drawRGB(this.frameBuffer, 0, this.width, px, py, this.width, this.height, false);
        }
    }
}
