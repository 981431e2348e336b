package com.peldavik.flease.proposer;

public class ProposerCell {
}
