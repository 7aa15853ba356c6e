/*
 * Defines the I420 frame type that the video view draws, plus a factory for a black placeholder
 * picture. Each frame carries its size, one stride per plane and a buffer per plane.
 */
package com.lorvalio.sixshot.player;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Holds the I420 frame type that VideoStreamsView draws.
 */
public class VideoRenderer {

	/**
	 * One I420 picture: a Y plane and U and V planes of half width and height, each with its stride.
	 */
	public static class I420Frame {
		public final int width;
		public final int height;
		public final int[] yuvStrides;
		public final ByteBuffer[] yuvPlanes;

		public I420Frame(int width, int height, int[] yuvStrides, ByteBuffer[] yuvPlanes) {
			this.width = width;
			this.height = height;
			this.yuvStrides = yuvStrides;
			this.yuvPlanes = yuvPlanes;
		}

		/**
		 * A frame of that size that shows black: video-range luma 16, chroma at its middle value 128.
		 */
		public static I420Frame createBlackImage(int width, int height) {
			// Integer division drops an odd last column or row, so a 5x3 frame gets 2x1 chroma
			// planes.
			int chromaWidth = width / 2;
			byte[] y = new byte[width * height];
			Arrays.fill(y, (byte) 16);
			// One chroma array backs both U and V, so the U and V planes share their bytes. For
			// 4x2 this is 2x1 = 2 bytes against 8 luma bytes.
			byte[] chroma = new byte[chromaWidth * (height / 2)];
			Arrays.fill(chroma, (byte) 128);
			ByteBuffer[] planes = { ByteBuffer.wrap(y), ByteBuffer.wrap(chroma), ByteBuffer.wrap(chroma) };
			return new I420Frame(width, height, new int[] { width, chromaWidth, chromaWidth }, planes);
		}
	}
}
