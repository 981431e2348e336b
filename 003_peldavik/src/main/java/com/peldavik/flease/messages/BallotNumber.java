package com.peldavik.flease.messages;

public class BallotNumber {
}
