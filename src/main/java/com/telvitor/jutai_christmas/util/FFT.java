/*
 * Computes a discrete Fourier transform by recursively splitting the input into even and odd
 * samples, and uses it to estimate the strongest frequency in 16-bit audio sampled at 44100 Hz.
 * GetFrequency wraps the first 4096 samples as complex inputs, calls getFFT, and converts the
 * index of the largest getMod value into hertz.
 */
package com.telvitor.jutai_christmas.util;

import android.util.Log;

/**
 * Fast Fourier Transformation
 */
public class FFT {


    /** 4096个点 */
    public static final int FFT_N = 4096;
    /** 采样率 */
    public static final int SAMPLE_RATE = 44100;

    /**
     * 对传入值求FFT
     *
     * @param x 需要进行FFT的值
     * @return FFT结果
     */
    public static Complex[] getFFT(Complex[] x) {
        int N = x.length;

        // 基本情况
        if (N == 1)
            return new Complex[] { x[0] };

        // 判断是否为2的幂
        if (N % 2 != 0) {
            // Only evenness is tested here, but every level of recursion repeats the test, so a
            // length such as 6 splits to 3 and throws one level down.
            throw new RuntimeException("N is not a power of 2");
        }

        // fft of even and odd terms
        Complex[] q = new Complex[N / 2];
        Complex[] r = new Complex[N / 2];
        for (int k = 0; k < N / 2; k++) {
            q[k] = x[2 * k];
            r[k] = x[2 * k + 1];
        }

        Complex[] D = getFFT(q);
        Complex[] E = getFFT(r);
        Complex[] y = new Complex[N];

        for (int k = 0; k < N / 2; k++)  // 公式开始
        {
            // wk is e^(-2πik/N), and each pair of outputs is D[k] plus or minus wk·E[k].
            double kth = -2 * k * Math.PI / N;
            Complex wk = new Complex(Math.cos(kth), Math.sin(kth));
            y[k] = D[k].add(wk.multiply(E[k]));
            y[k + N / 2] = D[k].minus(wk.multiply(E[k]));
        }  // 公式完成


        return y;
    }

    public static double GetFrequency(short[] audio){
        Log.i("FFT", "GetFrequency" );
        // Shorter input throws; only the first 4096 samples of longer input are used.
        if(audio.length < FFT_N){
            throw new RuntimeException("Data length lower than " + FFT_N);
        }
        Complex[] ins = new Complex[FFT_N];
        for (int i = 0; i < FFT_N; i++) {
            ins[i] = new Complex(audio[i], 0);
        }

        Complex[] outs = getFFT(ins);
        double fre;
        int maxIndex = 0;
        // Only the lower 2048 bins are searched, because for real input the upper half mirrors
        // them.
        double[] magnitudes = new double[FFT_N/2];
        for (int i = 0; i < FFT_N/2; i++) {
            magnitudes[i] = outs[i].getMod();
        }
        for (int i = 1; i < magnitudes.length; i++) {
            // The strict > keeps the first of several equal peaks, and bin 0 takes part in the
            // search.
            maxIndex = magnitudes[i] > magnitudes[maxIndex]? i: maxIndex;
        }
        // Each bin spans 44100/4096 ≈ 10.77 Hz, so a maxIndex of 41 gives about 441.43 Hz.
        fre=  maxIndex * ((double)SAMPLE_RATE) / FFT_N;
        Log.i("FFT", "fre:" + fre);
        return fre;
    }

}
