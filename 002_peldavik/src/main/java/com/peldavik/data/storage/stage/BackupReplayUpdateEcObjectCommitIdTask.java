package com.peldavik.data.storage.stage;

public class BackupReplayUpdateEcObjectCommitIdTask {
}
