package com.hn.utils.dingtalk;

import static com.hn.utils.dingtalk.DingSpaceUtil.*;
import static org.junit.jupiter.api.Assertions.*;

import com.hn.utils.dingtalk.domain.DingSpaceFile;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Runs against the DingTalk stand-in (stubs/src/DingStub.java). */
class DingSpaceUtilTest {

    @BeforeAll
    static void config() throws Exception {
        DingProcessInstanceUtilTest.config();
    }

    @Test
    void saveFileStoresTheUploadInTheApprovalSpace(@TempDir Path dir) throws Exception {
        Path file = Files.writeString(dir.resolve("a.txt"), "hello");
        DingSpaceFile saved = saveFile("code", "u1", file.toString(), "报告.txt");
        assertNotNull(saved.getFileId());
        assertEquals("报告.txt", saved.getFileName());
        assertEquals("5", saved.getFileSize());
        assertEquals(String.valueOf(getSpaceId("u1")), saved.getSpaceId());
    }

    @Test
    void chunkedUploadIsSentToTheUser() throws Exception {
        // uploadChunk reads the path its code names, relative to the working directory here
        Path chunk = Files.writeString(Paths.get("D:\\vhr.sql"), "select 1;");
        try {
            assertEquals(0L, sendMediaToUser("u1", uploadTrunk(), "vhr.sql"));
        } finally {
            Files.delete(chunk);
        }
    }
}
