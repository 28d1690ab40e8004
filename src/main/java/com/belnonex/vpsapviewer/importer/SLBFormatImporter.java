/*
 * Reads a little-endian binary model file from a stream into an SLBFigure, one block at a time in
 * a fixed order: header, block-address table, element counts, colors, vertices, normals, segment
 * and loop blocks (skipped up to the next block's address), faces, and finally the axis and
 * attribute blocks, which are only counted. Every byte passed through readBytes advances
 * loadCompletedLength. That counter drives progress reporting, goes to the registered callbacks or
 * else to MainActivity's progress dialog, and bounds allocations through isReadableSize against
 * the declared length. Malformed data throws VPSAPViewerException with a localized message. A
 * stop() call makes the next checkpoint drop the figure and unwind with -1.
 */
package com.belnonex.vpsapviewer.importer;

import android.content.res.Resources;
import android.util.Log;

import com.belnonex.vpsapviewer.Color;
import com.belnonex.vpsapviewer.MainActivity;
import com.belnonex.vpsapviewer.R;
import com.belnonex.vpsapviewer.Utility;
import com.belnonex.vpsapviewer.VPSAPViewerException;
import com.belnonex.vpsapviewer.Vector3;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

class SLBFormatImporter
{
	final private static String		TAG = "SLBFormatImporter";
	/**
	 * The header's first byte must equal this character, or the stream is rejected as not this
	 * format.
	 */
	private static final byte		SLB_ID	= (byte)'H';
	/**
	 * The major version read from header bytes 1-2 must equal this exactly.
	 */
	private static final short		SLB_VERSION			= 5;
	private static final short		SLB_MINOR_VERSION_MIN	= 0x2020;
	private static final short		SLB_MINOR_VERSION_MAX	= 0x2021;

	/**
	 * Bit flags tested in a curved face's faceType: the cylinder bit means 8 axis bytes follow the
	 * face, and the reentrant bit means the per-corner normal indices are absent.
	 */
	final private static int FACE_TYPE_CYLINDER = 1;
	final private static int FACE_TYPE_REENTRANT = 2;

	private Resources				res = null;
	private SLBFigure				figure = null;
	private String					errMessage = "";
	/**
	 * Volatile so a stop() issued from another thread is seen by the loading loop at its next
	 * checkpoint.
	 */
	private volatile boolean		stopLoadingFlag = false;

	/**
	 * Declared total length of the stream, used as the progress maximum and as the ceiling for
	 * isReadableSize; zero or negative disables that ceiling.
	 */
	private int						fileLength = 0;
	/**
	 * Bytes consumed from the start of the stream; segment and loop sizes are computed as an
	 * absolute block address minus this value, so it must match the stream position.
	 */
	private int						loadCompletedLength = 0;

	/**
	 * Reused between loads; filled by readBlockAddressBlock and readElementNumBlock before any
	 * later block reader uses it.
	 */
	private final SLBBlockAddrBlock	blockAddrBlock = new SLBBlockAddrBlock();
	private final SLBElemNumBlock	elementNumBlock = new SLBElemNumBlock();

	private SLBFormatImporterCallbacks	slbFormatImporterCallbacks;

	/**
	 * Progress sink used instead of MainActivity.progressDialog when set; set it before loadFile
	 * so the maximum and updates go to the same place.
	 */
	public interface SLBFormatImporterCallbacks
	{
		void setMaxProgress(int max);
		void updateProgress(int progress);
	}

	public SLBFormatImporter(Resources res)
	{
		this.res = res;
	}

	/**
	 * On cancellation this returns normally and getConvertObject() then yields null; on malformed
	 * data it throws, leaving a partly filled figure.
	 */
	public void loadFile(InputStream fis, int len, String filePath) throws VPSAPViewerException
	{
		BufferedInputStream inputStream = null;
		stopLoadingFlag = false;

		try {
			// Buffers about 1 MB so the many small fixed-size record reads don't each hit the
			// underlying stream.
			inputStream = new BufferedInputStream(fis, 1024*1000);

			fileLength = len;
			if (this.slbFormatImporterCallbacks != null)
				this.slbFormatImporterCallbacks.setMaxProgress(fileLength);
			else
				MainActivity.progressDialog.setMax(fileLength);

			setProgress(0);
			figure = new SLBFigure();

			// read and check header
			int ret = readHeader(inputStream);
			// A negative result only ever means cancellation; format and I/O errors throw instead.
			if (ret < 0)
				return;

			// read block address block
			ret = readBlockAddressBlock(inputStream);
			if (ret < 0)
				return;

			// read element number block
			ret = readElementNumBlock(inputStream);
			if (ret < 0)
				return;

			// Name is the text between the last '/' and the last '.', so "/sdcard/models/part.slb"
			// becomes "part".
			int mark1 = filePath.lastIndexOf("/");
			int mark2 = filePath.lastIndexOf(".");
			figure.setName(filePath.substring( mark1 + 1, mark2));
			// Index width is chosen from the larger of the vertex and normal counts; readFaceInfo
			// later decodes polygon indices with this width (1, 2, or otherwise 4 bytes).
			figure.setIndexSize( Utility.getIndexSize( Math.max( elementNumBlock.vertexNum, elementNumBlock.normalNum)));
			// Arrays are sized from counts already checked against the remaining file length, so a
			// corrupt count can't force a huge allocation here.
			figure.createArrays(elementNumBlock.vertexNum, elementNumBlock.normalNum,
					elementNumBlock.colorNum,
					elementNumBlock.flatFaceNum, elementNumBlock.curvedFaceNum);

			// read color block
			ret = readColorBlock(inputStream);
			if (ret < 0)
				return;

			// read vertex block
			ret = readVertexBlock(inputStream);
			if (ret < 0)
				return;

			// read normal block
			ret = readNormalBlock(inputStream);
			if (ret < 0)
				return;

			// read segment block
			ret = readSegmentBlock(inputStream);
			if (ret < 0)
				return;

			// read loop block
			ret = readLoopBlock(inputStream);
			if (ret < 0)
				return;

			// read face block
			ret = readFaceBlock(inputStream);
			if (ret < 0)
				return;

			// read axis block
			ret = readAxisBlock(inputStream);
			if (ret < 0)
				return;

			// read attribute block
			ret = readAttrBlock(inputStream);
			if (ret < 0)
				return;

		} finally {
			// The stream is closed on normal completion, on cancellation return and on exception.
			try {
				// close input stream
				if (inputStream != null)
					inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached only when every block was read without cancellation, since the returns above
		// leave the method after the finally block.
		setProgress(fileLength);
	}

	/**
	 * Only sets the flag; the load stops at the next checkpoint, which is after the current record
	 * or block.
	 */
	public void stop()
	{
		stopLoadingFlag = true;
	}

	/**
	 * Null before any load and after a cancelled one.
	 */
	public SLBFigure getConvertObject()
	{
		return figure;
	}

	public void setCallbacks(SLBFormatImporterCallbacks callbacks)
	{
		this.slbFormatImporterCallbacks = callbacks;
	}

	/**
	 * Each block reader calls this after each record or block: it first pushes the byte count as
	 * progress, then on cancellation clears the figure so callers see null.
	 */
	private boolean checkCancelAndUpdateProgress()
	{
		setProgress(loadCompletedLength);
		if (stopLoadingFlag) {
			Log.d(TAG, "cancel loading");
			figure = null;
			return true;
		}
		return false;
	}

	private void setProgress( int progress )
	{
		if (this.slbFormatImporterCallbacks != null)
			this.slbFormatImporterCallbacks.updateProgress(progress);
		else
			MainActivity.progressDialog.setProgress(progress);
	}

	/**
	 * Layout: byte 0 is the ID, bytes 1-2 the major version, 3-4 the minor version, then 16 bytes
	 * copied into a header object that is discarded after the check.
	 */
	private boolean isValidFormat(byte[] srcBytes)
	{
		int offset = 0;

		// get header data
		if (srcBytes[offset] != SLB_ID) {
			// not an SLB file
			errMessage = res.getString(R.string.err_detail_214);
			Log.d(TAG, errMessage);
			return false;
		}
		offset++;

		SLBHeader header = new SLBHeader();
		header.ver 		= getShortValue(srcBytes, offset);
		header.minorVer	= getShortValue(srcBytes, offset+2);
		offset += 4;
		System.arraycopy(srcBytes, offset, header.data, 0, 16);

		// check version
		if (header.ver != SLB_VERSION) {
			// Version is shown as four hex digits, e.g. 6 becomes "0x0006".
			String verstr = String.format("0x%04x", header.ver);
			String mesString = res.getString(R.string.err_detail_215);
			errMessage = String.format(mesString, verstr);
			Log.d(TAG, errMessage);
			return false;
		}

		return true;
	}

	/**
	 * Returns 21 on success or -1 on cancellation; any short or failed read throws.
	 */
	private int readHeader(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		byte[] buff = new byte[21];
		int readLength = 0;
		int ret = 0;
		try {
			ret = readBytes(inputStream, 21, buff);
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_201);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		// readBytes returns 0 at end of stream, so a file shorter than 21 bytes lands here.
		if (ret != 21) {
			errMessage = res.getString(R.string.err_detail_201);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		readLength += ret;

		// check header
		if (!isValidFormat(buff)) {
			throw new VPSAPViewerException(errMessage);
		}

		if (checkCancelAndUpdateProgress())
			return -1;

		return readLength;
	}

	/**
	 * The block is nine little-endian ints holding absolute byte offsets; the loop, face and
	 * attribute addresses later serve as the end points of the segment, loop and axis blocks.
	 */
	private int readBlockAddressBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		byte[] buff = new byte[36];
		int readLength = 0;
		int ret = 0;
		try {
			ret = readBytes(inputStream, 36, buff);
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_202);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		if (ret != 36) {
			errMessage = res.getString(R.string.err_detail_202);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		blockAddrBlock.elemNumBlock = getIntValue(buff, 0);
		blockAddrBlock.colorBlock = getIntValue(buff, 4);
		blockAddrBlock.vertexBlock = getIntValue(buff, 8);
		blockAddrBlock.normalBlock = getIntValue(buff, 12);
		blockAddrBlock.segmentBlock = getIntValue(buff, 16);
		blockAddrBlock.loopBlock = getIntValue(buff, 20);
		blockAddrBlock.faceBlock = getIntValue(buff, 24);
		blockAddrBlock.axisBlock = getIntValue(buff, 28);
		blockAddrBlock.attrBlock = getIntValue(buff, 32);
		readLength += ret;

		if (checkCancelAndUpdateProgress())
			return -1;

		return readLength;
	}

	/**
	 * 34 bytes: an int, a short color count, then seven int counts (4 + 2 + 28).
	 */
	private int readElementNumBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		byte[] buff = new byte[34];
		int readLength = 0;
		int ret = 0;
		try {
			ret = readBytes(inputStream, 34, buff);
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_203);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		if (ret != 34) {
			errMessage = res.getString(R.string.err_detail_203);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}
		elementNumBlock.allocMemorySize = getIntValue(buff, 0);
		elementNumBlock.colorNum = getShortValue(buff, 4);
		elementNumBlock.vertexNum = getIntValue(buff, 6);
		elementNumBlock.normalNum = getIntValue(buff, 10);
		elementNumBlock.segmentNum = getIntValue(buff, 14);
		elementNumBlock.loopNum = getIntValue(buff, 18);
		elementNumBlock.flatFaceNum = getIntValue(buff, 22);
		elementNumBlock.curvedFaceNum = getIntValue(buff, 26);
		elementNumBlock.axisNum = getIntValue(buff, 30);
		readLength += ret;

		// Rejects negative counts and counts whose minimum payload (12 bytes per color, vertex and
		// normal, at least one byte per face) exceeds the bytes left. For example, 1000 vertices
		// need 12000 bytes, so a file with fewer remaining fails here. The sum is built in long so
		// large counts can't wrap around.
		if (elementNumBlock.colorNum < 0 || elementNumBlock.vertexNum < 0
				|| elementNumBlock.normalNum < 0 || elementNumBlock.flatFaceNum < 0
				|| elementNumBlock.curvedFaceNum < 0
				|| !isReadableSize(12L * elementNumBlock.colorNum
						+ 12L * elementNumBlock.vertexNum
						+ 12L * elementNumBlock.normalNum
						+ (long)elementNumBlock.flatFaceNum
						+ (long)elementNumBlock.curvedFaceNum)) {
			errMessage = res.getString(R.string.err_detail_203);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		if (checkCancelAndUpdateProgress())
			return -1;

		return readLength;
	}

	/**
	 * Each color is three floats (RGB); alpha is fixed at 1.0.
	 */
	private int readColorBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int readLength = 0;
		byte[] buff = new byte[12];
		try {
			for (int i = 0; i < elementNumBlock.colorNum; i++) {
				int ret = readBytes(inputStream, 12, buff);
				if (ret != 12) {
					errMessage = res.getString(R.string.err_detail_204);
					Log.d(TAG, errMessage);
					throw new VPSAPViewerException(errMessage);
				}
				readLength += ret;

				Color color = new Color(getFloatValue(buff, 0), getFloatValue(buff, 4), getFloatValue(buff, 8), 1.0f);

				figure.setColor(i, color);

				// A checkpoint after every record lets a cancel take effect part-way through a
				// large block.
				if (checkCancelAndUpdateProgress())
					return -1;
			}
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_204);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Each vertex is a 12-byte x, y, z float triple stored at its record index.
	 */
	private int readVertexBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int readLength = 0;
		byte[] buff = new byte[12];
		try {
			for (int i = 0; i < elementNumBlock.vertexNum; i++) {
				int ret = readBytes(inputStream, 12, buff);
				if (ret != 12) {
					errMessage = res.getString(R.string.err_detail_205);
					Log.d(TAG, errMessage);
					throw new VPSAPViewerException(errMessage);
				}
				readLength += ret;

				Vector3 vertex= new Vector3(getFloatValue(buff, 0), getFloatValue(buff, 4), getFloatValue(buff, 8));

				figure.setVertex(i, vertex);

				if (checkCancelAndUpdateProgress())
					return -1;
			}
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_205);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Normals share the vertex layout: three little-endian floats per record.
	 */
	private int readNormalBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int readLength = 0;
		byte[] buff = new byte[12];
		try {
			for (int i = 0; i < elementNumBlock.normalNum; i++) {
				int ret = readBytes(inputStream, 12, buff);
				if (ret != 12) {
					errMessage = res.getString(R.string.err_detail_206);
					Log.d(TAG, errMessage);
					throw new VPSAPViewerException(errMessage);
				}
				readLength += ret;

				Vector3 point = new Vector3(getFloatValue(buff, 0), getFloatValue(buff, 4), getFloatValue(buff, 8));

				figure.setNormal(i, point);

				if (checkCancelAndUpdateProgress())
					return -1;
			}
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_206);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Segment contents are not parsed; the block is consumed up to the loop block's absolute
	 * address. For example, loopBlock 5000 with 4200 bytes consumed reads 800 bytes. A size of
	 * zero or less means nothing to skip.
	 */
	private int readSegmentBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int size = blockAddrBlock.loopBlock - loadCompletedLength;
		if (size <= 0)
			return 0;
		// The whole block is read into one array, so its size is bounded by the remaining file
		// length before allocating.
		if (!isReadableSize(size)) {
			errMessage = res.getString(R.string.err_detail_207);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		int readLength = 0;
		byte[] buff = new byte[size];
		try {
			int ret = readBytes(inputStream, size, buff);
			if (ret != size) {
				errMessage = res.getString(R.string.err_detail_207);
				Log.d(TAG, errMessage);
				throw new VPSAPViewerException(errMessage);
			}
			readLength += ret;
			if (checkCancelAndUpdateProgress())
				return -1;
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_207);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Same skip as the segment block, ending at the face block's address.
	 */
	private int readLoopBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int size = blockAddrBlock.faceBlock - loadCompletedLength;
		if (size <= 0)
			return 0;
		if (!isReadableSize(size)) {
			errMessage = res.getString(R.string.err_detail_208);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		int readLength = 0;
		byte[] buff = new byte[size];
		try {
			int ret = readBytes(inputStream, size, buff);
			if (ret != size) {
				errMessage = res.getString(R.string.err_detail_208);
				Log.d(TAG, errMessage);
				throw new VPSAPViewerException(errMessage);
			}
			readLength += ret;
			if (checkCancelAndUpdateProgress())
				return -1;
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_208);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Flat faces come first, then curved faces, in one contiguous run; readFaceInfo returns 0 for
	 * any short read or impossible size, which maps to the face error.
	 */
	private int readFaceBlock(BufferedInputStream inputStream) throws VPSAPViewerException
	{
		int readLength = 0;
		try {
			for (int i = 0; i < elementNumBlock.flatFaceNum; i++) {
				SLBFaceInfo face = new SLBFaceInfo();
				int ret = readFaceInfo(inputStream, face, figure.getIndexSize(), true);
				if (ret == 0) {
					errMessage = res.getString(R.string.err_detail_209);
					Log.d(TAG, errMessage);
					throw new VPSAPViewerException(errMessage);
				}
				readLength += ret;
				figure.setFlatFaceInfo(i, face);

				if (checkCancelAndUpdateProgress())
					return -1;
			}

			for (int i = 0; i < elementNumBlock.curvedFaceNum; i++) {
				SLBFaceInfo face = new SLBFaceInfo();
				int ret = readFaceInfo(inputStream, face, figure.getIndexSize(), false);
				if (ret == 0) {
					errMessage = res.getString(R.string.err_detail_209);
					Log.d(TAG, errMessage);
					throw new VPSAPViewerException(errMessage);
				}
				readLength += ret;
				figure.setCurvedFaceInfo(i, face);

				if (checkCancelAndUpdateProgress())
					return -1;
			}
		} catch (IOException e) {
			errMessage = res.getString(R.string.err_detail_209);
			Log.d(TAG, errMessage);
			throw new VPSAPViewerException(errMessage);
		}

		return readLength;
	}

	/**
	 * Record layout: int type, short color index, int polygon count, 3 indices per polygon of
	 * indexSize bytes, an int winding count and its indices, two skipped ints, a byte attribute
	 * count and entries, then a 12-byte normal for flat faces or optional normal indices and axis
	 * bytes for curved ones. Returns bytes consumed, or 0 on failure.
	 */
	private int readFaceInfo(BufferedInputStream inputStream, SLBFaceInfo face,
			int indexSize, boolean isFlatFace) throws IOException
	{
		int readLength = 0;
		byte[] buff = new byte[4];

		// face type
		int  ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;
		face.faceType = getIntValue(buff, 0);

		// face color
		buff = new byte[2];
		ret = readBytes(inputStream, 2, buff);
		if (ret != 2)
			return 0;
		readLength += ret;
		face.colorIndex = getShortValue(buff, 0);

		// polygon num
		buff = new byte[4];
		ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;
		face.polygonNum = getIntValue(buff, 0);

		// indexes
		if (face.polygonNum < 0 || indexSize < 0)
			return 0;
		// Three indices per triangle, e.g. 100 polygons with 2-byte indices need 600 bytes; long
		// math keeps the product from overflowing before the bound check.
		final long polygonBytes = 3L * face.polygonNum * indexSize;
		if (!isReadableSize(polygonBytes))
			return 0;
		final int size = (int)polygonBytes;
		buff = new byte[size];
		ret = readBytes(inputStream, size, buff);
		if (ret != size)
			return 0;
		readLength += ret;
		// Any width other than 1 or 2 is decoded as 4-byte ints, and only the matching
		// polygonIndices array is filled.
		switch (indexSize) {
		default:
			int idx = 0;
			int byteOffset = 0;
			face.polygonIndices4 = new int[3*face.polygonNum]; // 4byteはオフセット計算がないので充分な長さの配列にセットする
			for (int i=0; i < face.polygonNum; i++) {
				// Each triangle occupies 12 bytes: three consecutive little-endian ints.
				face.polygonIndices4[idx+0] = getIntValue(buff, byteOffset+0);
				face.polygonIndices4[idx+1] = getIntValue(buff, byteOffset+4);
				face.polygonIndices4[idx+2] = getIntValue(buff, byteOffset+8);
				idx += 3;
				byteOffset += 12;
			}
			break;
		case 2:
			idx = 0;
			byteOffset = 0;
			face.polygonIndices2 = new short[3*face.polygonNum]; // 2byteはオフセット計算がないので充分な長さの配列にセットする
			for (int i=0; i < face.polygonNum; i++) {
				face.polygonIndices2[idx+0] = getShortValue(buff, byteOffset+0);
				face.polygonIndices2[idx+1] = getShortValue(buff, byteOffset+2);
				face.polygonIndices2[idx+2] = getShortValue(buff, byteOffset+4);
				idx += 3;
				byteOffset += 6;
			}
			break;
		case 1:
			idx = 0;
			byteOffset = 0;
			face.polygonIndices1 = new byte[3*face.polygonNum]; // 1byteはオフセット計算がないので充分な長さの配列にセットする
			for (int i=0; i < face.polygonNum; i++) {
				// Bytes are copied as read, so values above 127 are stored as negative Java bytes.
				face.polygonIndices1[idx+0] = buff[byteOffset+0];
				face.polygonIndices1[idx+1] = buff[byteOffset+1];
				face.polygonIndices1[idx+2] = buff[byteOffset+2];
				idx += 3;
				byteOffset += 3;
			}
			break;
		}

		// winding num
		buff = new byte[4];
		ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;
		// Winding indices are read and discarded; a count of zero or less means none follow.
		int windingNum = getIntValue(buff, 0);

		// winding indexes
		if (windingNum > 0) {
			final long windingBytes = (long)indexSize * 3L * windingNum;
			if (!isReadableSize(windingBytes))
				return 0;
			final int wsize = (int)windingBytes;
			buff = new byte[wsize];
			ret = readBytes(inputStream, wsize, buff);
			if (ret != wsize)
				return 0;
			readLength += ret;
		}

		// c sense addr no
		buff = new byte[4];
		ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;

		// resume addr no
		buff = new byte[4];
		ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;

		// attr info
		byte aByteValue[] = new byte[1];
		ret = readBytes(inputStream, 1, aByteValue);
		if (ret != 1)
			return 0;
		readLength += ret;
		// The count byte is signed, so a stored value above 127 becomes negative and the loop
		// below runs zero times.
		final int attrNum = aByteValue[0];
		for (int k=0; k < attrNum; k++) {
			int attrInfoReadLength = readAttrInfo(inputStream);
			if (attrInfoReadLength == 0)
				return 0;
			readLength += attrInfoReadLength;
		}

		if (isFlatFace) {	// flat face
			buff = new byte[12];
			ret = readBytes(inputStream, 12, buff);
			if (ret != 12)
				return 0;
			readLength += ret;
			face.flatFaceNormal.x = getFloatValue(buff, 0);
			face.flatFaceNormal.y = getFloatValue(buff, 4);
			face.flatFaceNormal.z = getFloatValue(buff, 8);
		} else {			// curved face
			// vertex normal index
			if ((face.faceType & FACE_TYPE_REENTRANT) == 0) {
				final long normalBytes = (long)indexSize * face.polygonNum * 3L;
				if (!isReadableSize(normalBytes))
					return 0;
				final int nsize = (int)normalBytes;
				buff = new byte[nsize];
				ret = readBytes(inputStream, nsize, buff);
				if (ret != nsize)
					return 0;
				readLength += ret;
			}

			// axis
			if ((face.faceType & FACE_TYPE_CYLINDER) != 0) {
				buff = new byte[8];
				ret = readBytes(inputStream, 8, buff);
				if (ret != 8)
					return 0;
				readLength += ret;
			}
		}

		return readLength;
	}

	// attr info sub
	private int readAttrInfo(BufferedInputStream inputStream) throws IOException
	{
		int readLength = 0;
		byte[] buff = new byte[1];
		int ret = readBytes(inputStream, 1, buff);
		if (ret != 1)
			return 0;
		readLength += ret;

		buff = new byte[4];
		ret = readBytes(inputStream, 4, buff);
		if (ret != 4)
			return 0;
		readLength += ret;
		int len = getIntValue(buff, 0);
		if (!isReadableSize(len))
			return 0;

		buff = new byte[len];
		ret = readBytes(inputStream, len, buff);
		if (ret != len)
			return 0;
		readLength += ret;

		return readLength;
	}

	/**
	 * Nothing is read from the stream: the counter advances to the attribute block's address only
	 * for progress. A negative gap returns 0 without moving it.
	 */
	private int readAxisBlock(BufferedInputStream inputStream)
	{
		int size =  blockAddrBlock.attrBlock - loadCompletedLength;
		if (size < 0)
			return 0;

		loadCompletedLength += size;

		if (checkCancelAndUpdateProgress())
			return -1;

		return size;
	}

	private int readAttrBlock(BufferedInputStream inputStream)
	{
		// Advances the counter to the declared file length so progress reaches its maximum;
		// nothing is read.
		int size =  fileLength - loadCompletedLength;
		if (size < 0)
			return 0;
		loadCompletedLength += size;

		if (checkCancelAndUpdateProgress())
			return -1;

		return size;
	}

	/**
	 * Loops because read may return fewer bytes than asked. Every byte received is added to
	 * loadCompletedLength, even when end of stream is hit part-way and 0 is returned.
	 */
	private int readBytes(BufferedInputStream inputStream, int dataLength, byte totalBuff[]) throws IOException
	{
		int off = 0;
		int bytesReadTotal = 0;
		int bytesReadToBuff = 0;
		int bytesToRead = 0;
		while (bytesReadTotal < dataLength)
		{
			bytesToRead = dataLength - bytesReadTotal;
			bytesReadToBuff = inputStream.read(totalBuff, off, bytesToRead);
			if (bytesReadToBuff == -1) {	// EOF
				Log.d(TAG, "readBytes EOF");
				return 0;
			}
			off += bytesReadToBuff;
			bytesReadTotal += bytesReadToBuff;
			loadCompletedLength += bytesReadToBuff;
		}
		return bytesReadTotal;
	}

	/**
	 * Rejects negative sizes and sizes above int range. When the length is known it also rejects
	 * more than is left, e.g. fileLength 10000 with 9000 consumed refuses 2000.
	 */
	private boolean isReadableSize(long size)
	{
		if (size < 0 || size > Integer.MAX_VALUE)
			return false;
		return fileLength <= 0 || size <= (long)fileLength - loadCompletedLength;
	}

	private int getIntValue(byte[] srcBytes, int off)
	{
		// Little-endian, so bytes 01 00 00 00 decode to 1.
		return ByteBuffer.wrap(srcBytes, off, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
	}

	private short getShortValue(byte[] srcBytes, int off)
	{
		return ByteBuffer.wrap(srcBytes, off, 2).order(ByteOrder.LITTLE_ENDIAN).getShort();
	}

	private float getFloatValue(byte[] srcBytes, int off)
	{
		return ByteBuffer.wrap(srcBytes, off, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat();
	}

	// debug flags
	private final boolean debugPrint1 = false;	//デバッグ出力要求確認
	private final boolean debugPrint2 = false;	//デバッグ出力だとわかるメッセージ
}
