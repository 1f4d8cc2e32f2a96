package com.weltaria.easypano.gl;

import com.weltaria.easypano.exception.ApplicationException;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A picture cut into JPEG blocks that each fit one GL texture, as kept in a ".panoeasy" file: the
 * ints width, height, block width, block height and block count, then each block as the ints index
 * and size followed by its bytes. Block index is row * columns + column.
 */
public class ImageFormat {

	private static final int BLOCK_SIZE = 256;

	private int width, height, blockWidth = BLOCK_SIZE, blockHeight = BLOCK_SIZE, count;
	private List<ImageBlock> blocks = new ArrayList<ImageBlock>();

	/**
	 * Reads the file at path; an empty path gives an empty format for readConfig and readData.
	 */
	public ImageFormat(String path) {
		if (path.length() > 0) {
			try {
				InputStream in = new BufferedInputStream(new FileInputStream(path));
				try {
					readConfig(in);
					readData(in);
				} finally {
					in.close();
				}
			} catch (IOException e) {
				throw new ApplicationException(e);
			}
		}
	}

	public ImageFormat(String path, int width, int height) {
		this.width = width;
		this.height = height;
	}

	public void readConfig(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		width = data.readInt();
		height = data.readInt();
		blockWidth = data.readInt();
		blockHeight = data.readInt();
		count = data.readInt();
	}

	public void readData(InputStream in) throws IOException {
		DataInputStream data = new DataInputStream(in);
		for (int i = 0; i < count; i++) {
			int index = data.readInt();
			byte[] bytes = new byte[data.readInt()];
			data.readFully(bytes);
			addBlock(new ImageBlock(bytes.length, bytes, index));
		}
	}

	public void output(OutputStream out) throws IOException {
		DataOutputStream data = new DataOutputStream(out);
		data.writeInt(width);
		data.writeInt(height);
		data.writeInt(blockWidth);
		data.writeInt(blockHeight);
		data.writeInt(blocks.size());
		for (ImageBlock block : blocks) {
			data.writeInt(block.index);
			data.writeInt(block.size);
			data.write(block.data, 0, block.size);
		}
		data.flush();
	}

	public void addBlock(ImageBlock block) {
		blocks.add(block);
	}

	public List<ImageBlock> getBlocks() {
		return blocks;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public int getBlockWidth() {
		return blockWidth;
	}

	public int getBlockHeight() {
		return blockHeight;
	}

	/**
	 * One block's JPEG bytes.
	 */
	public static class ImageBlock {

		private int size;
		private byte[] data;
		private int index;

		public ImageBlock(int size, byte[] data, int index) {
			this.size = size;
			this.data = data;
			this.index = index;
		}

		public byte[] getData() {
			return data;
		}

		public int getIndex() {
			return index;
		}
	}
}
