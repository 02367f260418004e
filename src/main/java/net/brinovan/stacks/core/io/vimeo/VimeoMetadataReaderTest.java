/*
 * Manual runner that loads config.properties from the working directory, fetches metadata for one
 * fixed Vimeo id over the network, and prints the title, description, image and thumbnail.
 */
package net.brinovan.stacks.core.io.vimeo;

import java.io.File;

import net.brinovan.stacks.core.Configuration;
import net.brinovan.stacks.core.StandardConfiguration;
import net.brinovan.stacks.core.shared.dto.RemoteVideoMetadata;

public class VimeoMetadataReaderTest {

	public static void main(String[] args) throws Exception {
		Configuration basic = new StandardConfiguration(new File("config.properties"));
		
		RemoteVideoMetadata meta = new VimeoMetadataReader(basic).readMetadata("80235443");
		System.out.println(meta.title);
		System.out.println(meta.description);
		System.out.println(meta.image);		
		System.out.println(meta.thumbnail);
	}
	
}
