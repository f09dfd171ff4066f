/*
 * Decodes a GIF stream into Bitmap frames, either collecting every frame in a list or writing only
 * the first image into a Bitmap the caller gives. decode reads the header and global palette, then
 * loops over blocks: a graphic control extension sets delay, transparency and disposal for the
 * next image, and each image descriptor is LZW-decoded into palette indices, laid over the
 * previous frame by the disposal rules and mapped through the palette. All state lives in static
 * fields shared across calls, so getFrames must follow the decode whose list it hands over. status
 * ends as 0 on success, 1 on a format error and 2 when no stream was given.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class GifDecoder {

    /**
     * Logical screen size from the header; every frame Bitmap has this size, and each image is
     * placed inside it.
     */
    private static int screenWidth, screenHeight;
    private static boolean hasGlobalTable;
    private static int globalTableSize;
    private static int[] globalColors;
    private static int bgIndex, bgColor;
    private static InputStream input;
    /**
     * 0 while decoding goes well, 1 after a format error or a short block, 2 when decode got no
     * stream; the block loops test it to stop early.
     */
    private static int status;
    private static boolean hasLocalTable;
    private static int localTableSize;
    private static int[] localColors;
    /**
     * Palette for the current image: the local table when the image has one, otherwise the global
     * table.
     */
    private static int[] activeColors;
    private static int frameX, frameY;
    private static int frameWidth, frameHeight;
    private static boolean transparentFlag;
    private static int transparentIndex;
    private static int delayMs;
    private static Bitmap frameImage;
    private static Bitmap prevFrame;
    /**
     * One data sub-block; 256 bytes are enough because a sub-block length is a single byte.
     */
    private static byte[] blockBuffer;
    private static int blockSize;
    private static int disposal;
    private static int lastDisposal;
    private static FrameList frames;
    private static int frameCount;
    /**
     * LZW dictionary: for each code, prefix holds the code it extends and suffix holds its last
     * index, so following prefix links spells the string backwards.
     */
    private static ResizableArray prefixTable;
    private static ResizableArray suffixTable;
    /**
     * Holds one decoded string in reverse so its pixels can be popped in order; 4097 slots cover
     * the longest chain plus the extra first index.
     */
    private static ResizableArray pixelStack;
    private static ResizableArray mainPixels;
    private static Bitmap currentFrame;
    /**
     * True when a target Bitmap was given; then only the first image is decoded and no frame list
     * is built.
     */
    private static boolean useTarget;
    private static int prevBgColor;
    /**
     * Rectangle of the previous image, used by disposal method 2 when the next image is composed.
     */
    private static int lastX, lastY, lastWidth, lastHeight;

    public static void decode(InputStream stream, Bitmap target) {
        // GIF codes never pass 4096 entries, so the tables are sized once per decode and cleared
        // at the end.
        prefixTable.ensureCapacity(4096);
        suffixTable.ensureCapacity(4096);
        pixelStack.ensureCapacity(4097);

        disposal = 0;
        lastDisposal = 0;
        currentFrame = target;
        useTarget = target != null;

        status = 0;
        frameCount = 0;

        if (!useTarget) {
            frames = new FrameList(20, "GifDecoder.frames");
        }

        if (stream != null) {
            input = stream;
            try {
                int b1 = input.read();
                int b2 = input.read();
                int b3 = input.read();

                // Compares the three signature bytes; any other bytes set status 1 and skip the
                // block loop, and the stream is still closed in finally.
                if (b1 == 71 && b2 == 73 && b3 == 70) {
                    // Skip 3-byte version string (e.g. "87a", "89a")
                    input.read();
                    input.read();
                    input.read();

                    screenWidth = readShort();
                    screenHeight = readShort();

                    int packed = input.read();
                    hasGlobalTable = (packed & 128) != 0;
                    // The low three bits give the table size as a power of two: 0 gives 2 entries
                    // and 7 gives 256, the length of globalColors.
                    globalTableSize = 2 << (packed & 7);

                    bgIndex = input.read();
                    input.read(); // pixel aspect ratio

                    if (hasGlobalTable && status == 0) {
                        readColorTable(globalColors, globalTableSize);
                        // This background color stands unless an image without a local table makes
                        // the background index transparent.
                        bgColor = globalColors[bgIndex];
                    }
                } else {
                    status = 1;
                }

                if (status == 0) {
                    boolean done = false;
                    while (!done && status == 0) {
                        // Each pass reads one block introducer; at end of stream read returns -1,
                        // which lands in default and ends the loop with status 1.
                        switch (input.read()) {
                            case 0:
                                break;
                            case 33: // extension introducer
                                switch (input.read()) {
                                    case 255: // application extension
                                        // The first block holds the application identifier; the
                                        // sub-blocks after it are skipped up to the zero-length
                                        // terminator.
                                        readBlock();
                                        skipBlocks();
                                        break;
                                    case 249: // graphic control extension
                                        input.read(); // block size
                                        int packed = input.read();
                                        // Disposal sits in bits 2 to 4; an unspecified 0 is
                                        // treated as 1, which keeps the image for the next frame
                                        // to draw over.
                                        disposal = (packed & 28) >> 2;
                                        if (disposal == 0) {
                                            disposal = 1;
                                        }
                                        transparentFlag = (packed & 1) != 0;
                                        // The delay is stored in hundredths of a second: 5 becomes
                                        // 50 ms here and 0.05 s on the frame.
                                        delayMs = readShort() * 10;
                                        transparentIndex = input.read();
                                        input.read(); // block terminator
                                        break;
                                    default: // skip other extensions
                                        skipBlocks();
                                }
                                break;
                            case 44: // image descriptor
                                // With a target only the first image is decoded; a second image
                                // descriptor ends the loop.
                                if (!useTarget || frameCount == 0) {
                                    frameX = readShort();
                                    frameY = readShort();
                                    frameWidth = readShort();
                                    frameHeight = readShort();

                                    int packed = input.read();
                                    hasLocalTable = (packed & 128) != 0;
                                    // Same size encoding as the global table; a local table
                                    // replaces the global one for this image only.
                                    localTableSize = 2 << (packed & 7);

                                    if (hasLocalTable) {
                                        if (localColors == null) {
                                            localColors = new int[256];
                                        }
                                        readColorTable(localColors, localTableSize);
                                        activeColors = localColors;
                                    } else {
                                        activeColors = globalColors;
                                        // Without a local table, a background index that is also
                                        // the transparent index turns the background into clear
                                        // pixels.
                                        if (bgIndex == transparentIndex) {
                                            bgColor = 0;
                                        }
                                    }

                                    int transparentColor = 0;
                                    if (transparentFlag) {
                                        transparentColor = activeColors[transparentIndex];
                                        // Clearing the alpha byte of the transparent entry makes
                                        // those pixels fully transparent when mapped; the saved
                                        // color is put back after this image.
                                        activeColors[transparentIndex] &= 16777215;
                                    }

                                    // An image with no palette to map through is a format error.
                                    if (activeColors == null) {
                                        status = 1;
                                    }

                                    if (status == 0) {
                                        if (!useTarget) {
                                            // In list mode each image gets its own full-screen
                                            // Bitmap; with a target the same Bitmap is resized and
                                            // overwritten.
                                            frameImage = new Bitmap(screenWidth, screenHeight, true);
                                            frames.add(frameImage);
                                        } else {
                                            currentFrame.setSize(screenWidth, screenHeight, true);
                                            frameImage = currentFrame;
                                        }

                                        // mainPixels holds palette indices for the image rectangle
                                        // only, row by row, before they are placed on the screen.
                                        mainPixels.ensureCapacity(frameWidth * frameHeight);
                                        int[] pixels = frameImage.pixels;
                                        int pixelOffset = frameImage.offset;
                                        int[] mainBuf = (int[]) mainPixels.data;
                                        int mainOffset = mainPixels.offset;
                                        int mainIdx = mainOffset;
                                        int[] mainArray = mainBuf;
                                        int pixelCount = frameWidth * frameHeight;

                                        // LZW decompression
                                        int minCodeSize = input.read();
                                        // Codes start one bit wider than minCodeSize, and GIF
                                        // allows at most 8 index bits, so a larger value is a
                                        // format error.
                                        if (minCodeSize < 0 || minCodeSize > 8) {
                                            status = 1;
                                            break;
                                        }
                                        // For minCodeSize 8: clear code 256, end code 257, first
                                        // free code 258, code size 9 and mask 511.
                                        int clearCode = 1 << minCodeSize;
                                        int endOfInfoCode = clearCode + 1;
                                        int nextFreeCode = clearCode + 2;
                                        int prevCode = -1;
                                        int codeSize = minCodeSize + 1;
                                        int codeMask = (1 << codeSize) - 1;

                                        int[] prefixArr = (int[]) prefixTable.data;
                                        int prefixOffset = prefixTable.offset;
                                        int[] suffixArr = (int[]) suffixTable.data;
                                        int suffixOffset = suffixTable.offset;
                                        int[] stackArr = (int[]) pixelStack.data;
                                        int stackOffset = pixelStack.offset;

                                        // Root codes have no prefix and decode to their own index.
                                        ArrayUtil.fill(prefixArr, prefixOffset, clearCode, 0);
                                        for (int j = 0; j < clearCode; j++) {
                                            suffixArr[suffixOffset + j] = j;
                                        }

                                        // stackIdx is the read position in blockBuffer and
                                        // blockIdx the bytes left in it; bitAccum holds unread
                                        // bits with the oldest at the bottom.
                                        int stackIdx = 0;
                                        int dataIdx = 0;
                                        int stackPtr = 0;
                                        int firstCode = 0;
                                        int bitsAvail = 0;
                                        int bitAccum = 0;
                                        int blockIdx = 0;
                                        int pixelIdx = 0;

                                        // Each pass emits one pixel; while the stack is empty,
                                        // codes are read until one yields a string to pop.
                                        while (pixelIdx < pixelCount) {
                                            if (stackPtr == 0) {
                                                if (bitsAvail < codeSize) {
                                                    // Fetches the next sub-block when the current one is
                                                    // used up; a zero length or end of data stops
                                                    // decoding, and the rest of the image becomes index
                                                    // 0.
                                                    if (blockIdx == 0) {
                                                        blockIdx = readBlock();
                                                        if (blockIdx <= 0) {
                                                            break;
                                                        }
                                                        stackIdx = 0;
                                                    }
                                                    // GIF packs codes least significant bit first, so
                                                    // each new byte goes above the bits already held.
                                                    bitAccum += (blockBuffer[stackIdx] & 255) << bitsAvail;
                                                    bitsAvail += 8;
                                                    stackIdx++;
                                                    blockIdx--;
                                                    continue;
                                                }

                                                // Takes the low codeSize bits as the next code and
                                                // drops them; with codeSize 9 and two bytes read, 9
                                                // of the 16 bits are used and 7 remain.
                                                int code = bitAccum & codeMask;
                                                bitAccum >>= codeSize;
                                                bitsAvail -= codeSize;

                                                // A code past the next free slot cannot be valid,
                                                // and the end code closes the image data.
                                                if (code > nextFreeCode || code == endOfInfoCode) {
                                                    break;
                                                }

                                                // A clear code restarts the dictionary at its first
                                                // width; old entries are overwritten as codes are
                                                // handed out again.
                                                if (code == clearCode) {
                                                    codeSize = minCodeSize + 1;
                                                    codeMask = (1 << codeSize) - 1;
                                                    nextFreeCode = clearCode + 2;
                                                    prevCode = -1;
                                                    continue;
                                                }

                                                // The first code after a clear is a root code, so
                                                // its index is pushed directly and becomes both
                                                // prevCode and firstCode.
                                                if (prevCode == -1) {
                                                    stackArr[stackOffset + stackPtr++] = suffixArr[suffixOffset + code];
                                                    prevCode = code;
                                                    firstCode = code;
                                                    continue;
                                                }

                                                int inCode = code;
                                                // A code equal to the next free slot is not in the
                                                // table yet; it decodes as the previous string plus
                                                // that string's first index, so firstCode is pushed
                                                // and prevCode is decoded.
                                                if (code == nextFreeCode) {
                                                    stackArr[stackOffset + stackPtr++] = firstCode;
                                                    code = prevCode;
                                                }

                                                // Follows prefix links, pushing suffixes, until a
                                                // root code is left; the stack then holds the string
                                                // reversed, which popping undoes.
                                                while (code > clearCode) {
                                                    stackArr[stackOffset + stackPtr++] = suffixArr[suffixOffset + code];
                                                    code = prefixArr[prefixOffset + code];
                                                }

                                                firstCode = suffixArr[suffixOffset + code];
                                                // A full table stops decoding rather than adding a
                                                // 4097th entry.
                                                if (nextFreeCode >= 4096) {
                                                    break;
                                                }

                                                stackArr[stackOffset + stackPtr++] = firstCode;
                                                // The new entry is the previous string followed by
                                                // the first index of the current string.
                                                prefixArr[prefixOffset + nextFreeCode] = prevCode;
                                                suffixArr[suffixOffset + nextFreeCode] = firstCode;
                                                nextFreeCode++;

                                                // Codes grow one bit wider when the next free code
                                                // reaches a power of two: at 512 with mask 511, the
                                                // size becomes 10 and the mask 1023.
                                                if ((nextFreeCode & codeMask) == 0 && nextFreeCode < 4096) {
                                                    codeSize++;
                                                    codeMask += nextFreeCode;
                                                }

                                                // prevCode takes the code as it was read, not the
                                                // value swapped in for the not-yet-defined case.
                                                prevCode = inCode;
                                            }

                                            pixelIdx++;
                                            // One index is popped per pixel, so a string pushed in
                                            // reverse comes out first index first.
                                            mainArray[mainIdx + dataIdx++] = stackArr[stackOffset + --stackPtr];
                                        }

                                        // Pixels the stream did not supply default to index 0.
                                        while (dataIdx < pixelCount) {
                                            mainArray[mainIdx + dataIdx++] = 0;
                                        }

                                        // Consumes any leftover sub-blocks through the terminator
                                        // so the next read lands on a block introducer.
                                        skipBlocks();

                                        if (status == 0) {
                                            frameCount++;
                                            frameImage.delay = (float) delayMs * 0.001f;
                                            frameImage.transparent = transparentFlag;
                                            frameImage.transparentColor = transparentColor;
                                            frameImage.setFlags(0);

                                            // The previous image's disposal decides the starting
                                            // canvas: 1 keeps the previous frame, 2 also clears
                                            // its rectangle, and 3 goes back to the frame before
                                            // it.
                                            if (lastDisposal > 0) {
                                                if (lastDisposal == 3) {
                                                    // frameCount already counts this image, so for the
                                                    // third image idx is 1 and frames.get(0), the first
                                                    // frame, becomes the base; the second image has no
                                                    // such frame.
                                                    int idx = frameCount - 2;
                                                    if (idx > 0) {
                                                        prevFrame = (Bitmap) frames.get(idx - 1);
                                                    } else {
                                                        prevFrame = null;
                                                    }
                                                }

                                                if (prevFrame != null) {
                                                    // Starts from a copy of the whole base screen, then
                                                    // draws this image over it.
                                                    System.arraycopy(prevFrame.pixels, prevFrame.offset, pixels,
                                                            pixelOffset, screenWidth * screenHeight);
                                                    if (lastDisposal == 2) {
                                                        // Disposal 2 clears the old rectangle to
                                                        // transparency when this image has a transparent
                                                        // index, otherwise fills it with the background
                                                        // color kept from the previous image.
                                                        if (transparentFlag) {
                                                            frameImage.clearRect(0, lastX, lastY, lastWidth, lastHeight);
                                                        } else {
                                                            frameImage.fillRect(prevBgColor, lastX, lastY, lastWidth, lastHeight);
                                                        }
                                                    }
                                                }
                                            }

                                            // Places each index row at frameX, frameY, skipping
                                            // rows below the screen and cutting columns at the
                                            // right edge; with screenWidth 100, frameX 90 and
                                            // frameWidth 20, only 10 pixels are copied, and
                                            // srcStart keeps the next row aligned.
                                            for (int y = 0; y < frameHeight; y++) {
                                                int destY = y + frameY;
                                                if (destY < screenHeight) {
                                                    int rowStart = destY * screenWidth;
                                                    int destStart = rowStart + frameX;
                                                    int destEnd = destStart + frameWidth;
                                                    if (rowStart + screenWidth < destEnd) {
                                                        destEnd = rowStart + screenWidth;
                                                    }
                                                    int srcStart = y * frameWidth;
                                                    while (destStart < destEnd) {
                                                        int val = mainArray[mainOffset + srcStart++];
                                                        pixels[pixelOffset + destStart++] = activeColors[val];
                                                    }
                                                }
                                            }

                                            if (transparentFlag) {
                                                // Restores the palette entry whose alpha was
                                                // cleared, so later images that share this table see
                                                // the real color.
                                                activeColors[transparentIndex] = transparentColor;
                                            }

                                            // This image's disposal takes effect when the next
                                            // image is composed.
                                            lastDisposal = disposal;
                                            // A graphic control extension applies to the one image after it.
                                            disposal = 0;
                                            transparentFlag = false;
                                            transparentIndex = 0;
                                            delayMs = 0;
                                            lastX = frameX;
                                            lastY = frameY;
                                            lastWidth = frameWidth;
                                            lastHeight = frameHeight;
                                            // This frame becomes the base for the next image under
                                            // disposal 1 or 2.
                                            prevFrame = frameImage;
                                            prevBgColor = bgColor;
                                            // A later image with its own table has it read into a
                                            // new array.
                                            localColors = null;
                                            mainPixels.clear();
                                        }
                                    }
                                } else {
                                    done = true;
                                }
                                break;
                            case 59: // trailer
                                done = true;
                                break;
                            default:
                                status = 1;
                        }
                    }
                }
            } catch (IOException e) {
                // A read error ends decoding with the frames finished so far; status is left as it
                // was.
                e.printStackTrace();
            } finally {
                try {
                    // Once decode has taken a stream, it closes it on every path.
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            status = 2;
        }

        // The tables are shrunk after each decode; the next call enlarges them again.
        prefixTable.clear();
        suffixTable.clear();
        pixelStack.clear();
    }

    public static Bitmap[] getFrames() {
        // Copies the first frameCount Bitmaps, then empties and drops the list, so it serves one
        // list-mode decode.
        Bitmap[] result = new Bitmap[frameCount];
        for (int i = 0; i < frameCount; i++) {
            result[i] = (Bitmap) frames.get(i);
        }
        frames.removeAll();
        frames = null;
        return result;
    }

    private static int readBlock() throws IOException {
        // Length byte of a sub-block; 0 marks the terminator and -1 end of stream, and both read
        // nothing.
        blockSize = input.read();
        int totalRead = 0;
        if (blockSize > 0) {
            int bytesRead = 0;
            // InputStream.read may return fewer bytes than asked, so reading repeats until the
            // block is full or the stream ends.
            while (totalRead < blockSize) {
                bytesRead = input.read(blockBuffer, totalRead, blockSize - totalRead);
                if (bytesRead == -1) {
                    break;
                }
                totalRead += bytesRead;
            }
            // A block cut short by the end of the stream is a format error.
            if (totalRead < blockSize) {
                status = 1;
            }
        }
        return totalRead;
    }

    private static void readColorTable(int[] colors, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // Each entry is three bytes, red, green and blue, packed into an opaque ARGB int.
            colors[i] = 255 << 24 | input.read() << 16 | input.read() << 8 | input.read();
        }
    }

    private static int readShort() throws IOException {
        // GIF stores numbers little-endian, low byte first.
        return input.read() | input.read() << 8;
    }

    private static void skipBlocks() throws IOException {
        // Reads sub-blocks until the zero-length terminator, the end of the stream or an error.
        do {
            readBlock();
        } while (blockSize > 0 && status == 0);
    }

    static {
        delayMs = 0;
        transparentFlag = false;
        // Both tables hold 256 entries, the largest size the three-bit size field allows.
        globalColors = new int[256];
        localColors = new int[256];
        blockBuffer = new byte[256];
        blockSize = 0;
        disposal = 0;
        lastDisposal = 0;
        prefixTable = new ResizableArray(2);
        suffixTable = new ResizableArray(2);
        pixelStack = new ResizableArray(2);
        mainPixels = new ResizableArray(2);
    }
}
