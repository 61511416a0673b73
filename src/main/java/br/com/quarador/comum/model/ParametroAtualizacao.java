/*
 * Value object holding an update's latest version, download URL and release notes, with equality
 * and hashing over all three fields. equals and hashCode visit the fields in the same order and
 * treat a null field as equal only to null, so equal instances produce equal hashes. canEqual lets
 * a subclass refuse equality with a plain instance. The setters make instances mutable, so
 * changing a field changes the hash of an instance already held in a hash-based collection.
 */
package br.com.quarador.comum.model;

public class ParametroAtualizacao {

	private String ultimaVersao;
	private String url;
	private String novidades;
	

	@Override
	public boolean equals(Object o) {
		boolean resultado = true;
		if (o != this) {
			if (!(o instanceof ParametroAtualizacao)) {
				resultado = false;
			} else {
			      ParametroAtualizacao other = (ParametroAtualizacao) o;
			      // The check is made on other with this as its argument, so a subclass whose
			      // canEqual rejects plain instances keeps the result false in both directions.
			      if (!other.canEqual(this)) { 
			    	  resultado = false;
			      } else {
			    	  String thisUltimaVersao = this.getUltimaVersao();
			    	  String otherUltimaVersao = other.getUltimaVersao();
			    	  // The same null-safe test is used for each field: null matches only null,
			    	  // and otherwise String.equals decides.
			    	  if (thisUltimaVersao == null ? otherUltimaVersao != null : !thisUltimaVersao.equals(otherUltimaVersao)) {
			    		  resultado = false;  
			    	  } else {
			    		  String thisUrl = this.getUrl();
			    		  String otherUrl = other.getUrl();
			    		  if (thisUrl == null ? otherUrl != null : !thisUrl.equals(otherUrl)) {
			    			  resultado = false;
			    		  } else {
			    			  String thisNovidades = this.getNovidades();
			    			  String otherNovidades = other.getNovidades();
			    			  if (thisNovidades == null ? otherNovidades != null : !thisNovidades.equals(otherNovidades)) {
			    				  resultado = false; 
			    			  }
			    		  }
			    	  }
			      }
			}
		}
		return resultado; 
	}

	protected boolean canEqual(Object other) {
		return other instanceof ParametroAtualizacao;
	}

	@Override
	public int hashCode() {
		// Starts at 1 and, for each field, multiplies by 59 before adding that field's hash (0 for
		// null). For example, all fields null give ((1*59)*59)*59 = 205379. Overflow wraps
		// silently.
		final int PRIME = 59;
	    int result = 1;
	    String ultimaVersao = this.getUltimaVersao();
	    result = result * PRIME + (ultimaVersao == null ? 0 : ultimaVersao.hashCode());
	    String url = this.getUrl();
	    result = result * PRIME + (url == null ? 0 : url.hashCode());
	    String novidades = this.getNovidades();
	    result = result * PRIME + (novidades == null ? 0 : novidades.hashCode());
		return result;
	}

	public void setNovidades(String novidades) {
		this.novidades = novidades;
	}

	public void setUltimaVersao(String ultimaVersao) {
		this.ultimaVersao = ultimaVersao;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String toString() {
		return "ParametroAtualizacao(ultimaVersao=" + this.getUltimaVersao() + ", url=" + this.getUrl() + ", novidades=" + this.getNovidades() + ")";
	}

	public String getUltimaVersao() {
		return this.ultimaVersao;
	}

	public String getUrl() {
		return this.url;
	}

	public String getNovidades() {
		return this.novidades;
	}

	public ParametroAtualizacao(String ultimaVersao, String url, String novidades) {
		this.ultimaVersao = ultimaVersao;
		this.url = url;
		this.novidades = novidades;
	}
}
