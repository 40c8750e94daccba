/*
 * Serves catalog data under /api/catalogo by passing query and path parameters straight to
 * CatalogoAplicacao and returning its lists or objects as JSON. Only the product photo endpoint
 * has logic of its own: it turns the File from the application layer into a streamed response with
 * a guessed media type and a one-day cache lifetime.
 */
package com.galrinia.mobile.api.web;

import com.galrinia.mobile.api.aplicacao.CatalogoAplicacao;
import com.galrinia.mobile.api.dto.CatalogoDto;

import java.io.File;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.CacheControl;
import org.springframework.http.MediaType;
import org.springframework.http.MediaTypeFactory;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

/**
 * Catálogo: categorias, produtos, adicionais de um produto, observações prontas,
 * lista de pagamentos e foto do produto.
 */
@RestController
@RequestMapping("/api/catalogo")
public class CatalogoController {

  @Inject private CatalogoAplicacao catalogo;

  @GetMapping("/categorias")
  public List<CatalogoDto.Categoria> categorias() {
    return catalogo.categorias();
  }

  /**
   * All three filters are optional. A missing contexto arrives as SALAO, while missing categoria
   * and termo arrive as null and are handled inside produtos.
   */
  @GetMapping("/produtos")
  public List<CatalogoDto.Produto> produtos(@RequestParam(required = false) Long categoria,
      @RequestParam(required = false) String termo,
      @RequestParam(required = false, defaultValue = "SALAO") String contexto) {
    return catalogo.produtos(categoria, termo, contexto);
  }

  @GetMapping("/produtos/{id}/adicionais")
  public List<CatalogoDto.Adicional> adicionais(@PathVariable Long id, @RequestParam(required = false) String termo) {
    return catalogo.adicionais(id, termo);
  }

  @GetMapping("/produtos/{id}/foto")
  public ResponseEntity<Resource> foto(@PathVariable Long id) {
    File arquivo = catalogo.foto(id);
    // A null File from the application layer is the only case answered here with 404.
    if (arquivo == null) return ResponseEntity.notFound().build();
    Resource recurso = new FileSystemResource(arquivo);
    // The type is guessed from the file name's extension; for example, foto.png gives image/png,
    // and an unknown extension falls back to application/octet-stream.
    MediaType tipo = MediaTypeFactory.getMediaType(recurso).orElse(MediaType.APPLICATION_OCTET_STREAM);
    // Clients may reuse the photo for a day without asking again, so a changed photo can take up
    // to that long to show on a device.
    return ResponseEntity.ok().contentType(tipo).cacheControl(CacheControl.maxAge(1, TimeUnit.DAYS)).body(recurso);
  }

  @GetMapping("/observacoes")
  public CatalogoDto.Observacoes observacoes() {
    return catalogo.observacoes();
  }

  @GetMapping("/pagamentos")
  public List<CatalogoDto.Pagamento> pagamentos() {
    return catalogo.pagamentos();
  }
}
