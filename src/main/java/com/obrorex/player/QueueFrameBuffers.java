/*
 * Keeps timestamped frame buffers passing between a producer and a consumer, with every method
 * synchronized on the instance. The producer takes a buffer from allocFrame(), fills it and passes
 * it to queueBuffer(), which moves it from tempFrames into queueFrames. The consumer calls
 * getFrame() with the current time. Allocated and queued buffers together are capped at
 * maxQueueBuffers.
 */
package com.obrorex.player;

import java.util.ArrayList;

public class QueueFrameBuffers {
    public static class FrameData{
        public double seconds;
        public byte[] frameData;

        FrameData(){}
    }

    ArrayList<FrameData> queueFrames = new ArrayList<>();
    ArrayList<FrameData> tempFrames = new ArrayList<>();

    int maxQueueBuffers = 10;

    QueueFrameBuffers(int maxBuffers){

    }

    synchronized void releaseResource() {
        queueFrames.clear();
        tempFrames.clear();
    }

    /**
     * Expects ascending seconds. Returns the latest frame not after curSecond, or the first frame
     * if all are later. Example: [1.0, 1.5, 2.0] at 1.7 returns 1.5 and leaves [1.5, 2.0].
     */
    synchronized FrameData getFrame(double curSecond){
        if (queueFrames.size() == 0) return null;
        int index = 0;
        FrameData frame = queueFrames.get(index);
        if (queueFrames.size() == 1) {
            return frame;
        }
        for (int i = 1; i < queueFrames.size(); i++){
            FrameData tempFrame = queueFrames.get(i);
            if (tempFrame.seconds > curSecond){
                break;
            }
            if (tempFrame.seconds <= curSecond){
                frame = tempFrame;
                index = i;
            }
        }

        // drop frames older than the returned one
        if (index > 0){
            ArrayList<FrameData> temp = new ArrayList<>();
            for (int i = index; i < queueFrames.size(); i++){
                temp.add(queueFrames.get(i));
            }
            queueFrames = temp;
        }
        return frame;
    }

    synchronized FrameData allocFrame(int frameSize){
        // Returns null once the cap is reached, until getFrame() drops older frames.
        if (tempFrames.size() + queueFrames.size() >= maxQueueBuffers) return null;
        FrameData data = new FrameData();
        data.frameData = new byte[frameSize];
        tempFrames.add(data);
        return data;
    }

    synchronized void releaseFrame(FrameData frame){
        tempFrames.remove(frame);
    }

    synchronized void queueBuffer(FrameData frame){
        if (isFull()) return;
        tempFrames.remove(frame);
        queueFrames.add(frame);
    }

    synchronized void clear(){
        queueFrames.clear();
        tempFrames.clear();
    }

    synchronized boolean isFull() {
        return (queueFrames.size() >= maxQueueBuffers);
    }

    synchronized boolean isNotEnough() {
        return (queueFrames.size() < 2);
    }

    synchronized boolean isEmpty(){
        return (queueFrames.size() == 0);
    }

    synchronized int size(){
        return queueFrames.size();
    }
}
