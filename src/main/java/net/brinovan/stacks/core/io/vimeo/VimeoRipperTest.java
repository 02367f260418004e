/*
 * Manual runner that prints the id and the "hd" download link for one fixed Vimeo video.
 */
package net.brinovan.stacks.core.io.vimeo;

public class VimeoRipperTest {

	public static void main(String[] args) throws Exception {

		VimeoDownloadLinkProvider provider = new VimeoDownloadLinkProvider("80235443");
		System.out.println(provider.getVimeoId());
		System.out.println(provider.generateDownloadLink("hd"));

	}

}
