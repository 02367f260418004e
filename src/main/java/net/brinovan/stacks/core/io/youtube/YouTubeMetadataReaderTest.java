/*
 * Manual runner that loads config.properties from the working directory, fetches metadata for one
 * fixed YouTube id over the network, and prints the title, description, image and thumbnail.
 */
package net.brinovan.stacks.core.io.youtube;

import java.io.File;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.shared.dto.RemoteVideoMetadata;

public class YouTubeMetadataReaderTest {

	public static void main(String[] args) throws Exception {
		Configuration basic = new StandardConfiguration(new File("config.properties"));
		
		RemoteVideoMetadata meta = new YouTubeMetadataReader(basic).readMetadata("b7WD-SpNX_I");
		System.out.println(meta.title);
		System.out.println(meta.description);
		System.out.println(meta.image);		
		System.out.println(meta.thumbnail);
	}
	
}
