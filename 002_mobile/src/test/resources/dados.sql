TRUNCATE empresa, empresa_configuracao, caixa, usuario, grupo_de_usuario_mobile, usuario_grupo_de_usuario_mobile,
    produto_categoria, produto_estoque, venda_produto_adicional_grupo, venda_produto_adicional, produto,
    informacao_pedido, tipo_pagamento, mesa, venda, venda_produto, venda_produto_venda_produto_adicional,
    venda_pagamento, venda_pagamento_parcial;

INSERT INTO empresa (id, nome_fantasia, contador_delivery, contador_delivery_cozinha) VALUES (1, 'Cantina da Praça', 0, 0);
INSERT INTO empresa_configuracao (id, venda_comanda_cobrar_taxa_garcom, venda_comanda_taxa_garcom, mesa_exibir_taxa_servico_no_item)
    VALUES (1, true, 10, false);
INSERT INTO caixa (id, status, dt_abertura) VALUES (1, true, now());

INSERT INTO grupo_de_usuario_mobile (id, nome) VALUES (1, 'GARCOM'), (2, 'VENDEDOR');
INSERT INTO usuario (id, username, password, usuario_ativo_acesso_mobile, permissao_mobile_reimpressao,
        permissao_venda_remover_venda_com_mesa_andamento, permissao_mobile_unir_mesa, permissao_mobile_trocar_mesa)
    VALUES (1, 'JOAO', '1234', true, true, true, true, true),
           (2, 'MARIA', '4321', true, false, false, false, false),
           (3, 'PEDRO', '9999', false, true, true, true, true);
INSERT INTO usuario_grupo_de_usuario_mobile VALUES (1, 1), (2, 2);

INSERT INTO produto_categoria (id, descricao, imprimir_pedido_agruado, imprimir_pedido_agruado_na_cozinha)
    VALUES (1, 'BEBIDAS', false, false), (2, 'LANCHES', true, true), (3, 'SOBREMESAS', false, false);
INSERT INTO venda_produto_adicional_grupo (id) VALUES (1), (2);
INSERT INTO venda_produto_adicional (id, nome, valor, cobrado, sabor_pizza, idvenda_produto_adicional_grupo)
    VALUES (1, 'BACON', 3.00, true, false, 1), (2, 'QUEIJO', 2.00, false, false, 1), (3, 'OVO', 2.50, false, false, 1),
           (4, 'CALABRESA', 0, false, true, 2), (5, 'MUSSARELA', 0, false, true, 2);
INSERT INTO produto (id, codigo, descricao, preco_venda, ativo, exibir_no_mobile, imprimir_pedido, imprimir_no_bar,
        imprimir_na_cozinha, permitir_adicionais, adicionais_gratis, limitar_adicionais, exbir_adicional_sabor_pizza,
        produto_pesavel, idproduto_categoria, idvenda_produto_adicional_grupo)
    VALUES (1, 'REF01', 'COCA-COLA LATA', 6.00, true, true, true, true, false, false, 0, false, false, false, 1, NULL),
           (2, 'LAN01', 'X-BURGUER', 20.00, true, true, true, false, true, true, 1, false, false, false, 2, 1),
           (3, 'PIZ01', 'PIZZA GRANDE', 50.00, true, true, true, false, true, true, 2, true, true, false, 2, 2),
           (4, 'DOC01', 'PUDIM', 8.00, true, false, true, false, false, false, 0, false, false, false, 3, NULL),
           (5, 'DOC02', 'SORVETE', 9.00, false, true, true, false, false, false, 0, false, false, false, 3, NULL),
           (6, 'LAN02', 'BATATA FRITA', 15.00, true, true, true, false, true, false, 0, false, false, true, 2, NULL);

INSERT INTO informacao_pedido (id, descricao) VALUES (1, 'SEM GELO'), (2, 'BEM PASSADO');
INSERT INTO tipo_pagamento (id, nome, ordem_exibir) VALUES (1, 'DINHEIRO', 2), (2, 'PIX', 1);
INSERT INTO mesa (id, numero, descricao, ativa)
    VALUES (1, 7, 'MESA 7', false), (2, 8, 'MESA 8', false), (3, 9, 'MESA 9', false), (4, 17, 'MESA 17', false), (5, 18, 'MESA 18', false), (6, 20, 'MESA 20', false);
