package com.zalvatia;

/**
 * Encoders and decoders for the formats that MainActivity opens and saves itself.
 */
public class WSQlib {

    public byte[] WSQ_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] WSQ_encode_stream(byte[] gray, int width, int height, double bitrate, int ppi, String comment) { throw new UnsupportedOperationException(); }
    public byte[] JP2_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] JPC_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] JP2_encode_stream(byte[] rgb, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] JPC_encode_stream(byte[] rgb, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] PBM_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] PGM_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] PPM_decode_stream(byte[] data, int[] properties) { throw new UnsupportedOperationException(); }
    public byte[] PBM_encode_stream(byte[] rgb, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] PGM_encode_stream(byte[] rgb, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] PPM_encode_stream(byte[] rgb, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] CreateImageFromNISTType8UncompressedBinaryField(byte[] data, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] CreateImageFromNISTType8CompressedBinaryField(byte[] data, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] CreateNISTType8UncompressedBinaryFieldfromImage(byte[] gray, int width, int height) { throw new UnsupportedOperationException(); }
    public byte[] CreateNISTType8CompressedBinaryFieldfromImage(byte[] gray, int width, int height) { throw new UnsupportedOperationException(); }
}
